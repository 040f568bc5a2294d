/*
 * Shows one audio playlist with a player bar, playing through a bound AudioService and caching
 * through a bound AudioCacheService. The list comes either from resource arrays or from the
 * Audio616560_PlaylistManager service, whose local broadcasts replace the playlist field, merge it
 * into the audio service and redraw the rows. onStart binds both services and registers four
 * receivers; onStop saves the list, cancels the cache sync and undoes the rest. Row taps and
 * context menu items play tracks, show track info, set system sounds after permission steps,
 * share, or manage cached copies. Shuffle and repeat modes persist in getPrefs and are copied to
 * both playlists.
 */
package com.mivorio.dev894708.app1061107;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio616560 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {
    private static boolean sEnabled = true;

    /**
     * One checker is shared by every instance, since it is static; isParentReachable asks it with
     * the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    // Toolbar settings
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu keeps the share item and shows it as a toolbar action with an
     * icon; when false the item is removed from the menu.
     */
    private boolean shareInToolbar = true;
    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Fields of the track info dialog (id 2). showTrackInfo fills them, onSaveInstanceState and
     * onCreate carry them across recreation, and onPrepareDialog hides each section whose value is
     * null or empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoShoutcast, trackInfoYear, trackInfoDescription;
    /**
     * The item whose track info is being fetched. The context menu's info entry sets it before
     * showing dialog 3, onPrepareDialog reads it to start the look-up, and it is cleared when the
     * look-up ends, is cancelled or fails to open.
     */
    AudioItem pendingItem;
    /**
     * The running look-up task, kept so that cancelling dialog 3 or destroying the activity can
     * cancel it.
     */
    MetadataTask pendingTask;
    /**
     * Compared by hasNewHtml with a live stream's URI to choose between a new look-up and empty
     * info; saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when Playlist.isExpandable says the list is built by the playlist manager. It decides
     * whether onCreate loads through the manager, whether onRestart reloads, and whether onStop
     * saves.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter refresh starts track 0 if the service is
     * idle. Both paths clear it afterwards.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    /**
     * The refresh action; null while the menu is not created or when refresh is unavailable, which
     * makes startRefreshAnimation defer its spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the spinner was asked for before the menu existed; onCreateOptionsMenu starts it
     * then. Saved under "StartProgressWhenActionReady".
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; only expandable playlists turn it on.
     */
    private boolean refreshAvailable;
    /**
     * Phase of the current-time blink: the next tick shows the view when this is true and hides it
     * when false.
     */
    private boolean blinkVisible = false;
    private BlinkController blinkHelper;
    private int displayRotation = -1;
    private Playlist playlist;
    /**
     * Track to start once the service and playlist are ready, read from the "AutoPlayTrack" extra;
     * -1 means none. It is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * The sound request that waits for a permission answer: pendingType is the context menu group
     * (1 ringtone, 2 notification, 3 alarm) and pendingPosition the row. Both are -1 when nothing
     * waits.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private ServiceConnection cacheServiceConnection;
    private ServiceConnection audioServiceConnection;
    private AudioCacheListener cacheListener;
    /**
     * True while the cache service is bound or binding; onStart binds only when it is false, and
     * onStop unbinds only when it is true.
     */
    private boolean cacheBound;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background of the control bar, taken from a custom toolbar swatch.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Ticks the seek bar once a second while the service plays; it is built in the constructor and
     * started by refreshPlaybackUi.
     */
    private Runnable progressUpdater;

    // Controls
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists so it can be saved
     * and restored under "StatusText".
     */
    private String statusText;

    /**
     * Exactly one of these two is visible at a time; updatePlayPauseButtons chooses which.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Root view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * reach its child views.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, restored after recreation and reset to 0 for new
     * info.
     */
    int trackInfoScrollY;

    /**
     * One toast reused by showToast, so a new message replaces the text of the toast on screen
     * instead of stacking another.
     */
    private Toast toast = null;
    /**
     * Tint for the active controls, and below it the muted tint for inactive shuffle and repeat
     * indicators. Both keep this start value until applyToolbarColors replaces them.
     */
    private int accentColor = -536870913;
    private int mutedColor = -536870913;
    /**
     * serviceBinding is set when bindService is called and serviceBound when the connection
     * arrives; onStop unbinds if either is set, then clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context menu entries and their handlers; the ringtone entry also needs a
     * phone.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    /**
     * Label resource of the app, looked up once in onCreate; it names the app in the share text
     * fallback.
     */
    int appLabelId = -1;
    private PlaybackMode streamType = PlaybackMode.STREAM;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheSyncTask syncTask;
    private AudioServiceReceiver audioReceiver;
    /**
     * Created on the thread that builds the activity, so the runnables posted to it run on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Builds the service connections, the progress ticker and the blink callback before onCreate,
     * so onStart and playTrackAt can bind with audioServiceConnection at any time.
     */
    public Audio616560() {
        super();
        // Reads the service position, shows it on the seek bar and as text, and posts itself again
        // one second later while the service is playing, so the ticks stop on their own after a
        // pause or stop. refreshPlaybackUi starts the chain.
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) {
                    return;
                }

                if (seekBar == null) {
                    return;
                }

                int pos = audioService.getPosition();
                // A position of -1 means none; the time text then reads 0:00.
                if (pos == -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        };
        audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {
                // The binder carries a reference to the service; get() may yield null, so every
                // later use checks audioService.
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                audioService = (AudioService) serviceBinder.serviceRef.get();
                serviceBound = true;
                refreshPlaybackUi();
                // A service that is already paused on this list starts the current-time blink
                // right away.
                if (audioService != null && isPlayingThisPlaylist()) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Paused)
                        if (blinkHelper != null)
                            blinkHelper.start();
                }
                // Reconciles the two playlists. An empty service gets this screen's list. If the
                // service already holds the same list, this screen adopts the service's instance,
                // so row state and the current index match what is playing. A different list in
                // the service is left alone.
                if (playlist != null && audioService != null) {
                    Playlist tempPlaylist;
                    tempPlaylist = audioService.getPlaylist();
                    if (tempPlaylist == null || tempPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                    } else {
                        if (playlist.isSamePlaylist(tempPlaylist)) {
                            playlist = tempPlaylist;
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
                            if (audioListAdapter != null)
                                audioListAdapter.setPlaylist(tempPlaylist);
                        }
                    }
                    // A track from the launch intent wins over refreshPending; either way both are
                    // cleared, so a later reconnection does not start playback again.
                    if (autoPlayTrack >= 0) {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        refreshPending = false;
                    } else if (refreshPending) {
                        playTrackAt(0);
                        refreshPending = false;
                    }
                }
                // The indicators are redrawn after connecting; the mode getters read preferences
                // first and fall back to the playlists and the service.
                updateShuffleIndicator(getShuffleMode());
                updateRepeatIndicator(getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // With serviceBound false, playTrackAt binds again instead of only refreshing the
                // controls.
                serviceBound = false;
            }
        };
        // Each tick flips the current-time view between visible (0) and invisible (4), which makes
        // the time blink while paused; stopBlinkingTitle ends it visible.
        blinkHelper = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(0);
                    } else {
                        currentTimeView.setVisibility(4);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
        cacheServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder binder) {

                ServiceBinder serviceBinder = (ServiceBinder) binder;
                // The cache index is pointed at "audio_cache.dat", loaded from
                // "Audio616560_cache.dat" when it is not loaded yet, and then synced against this
                // playlist.
                cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
                cacheBound = true;
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.loadIfMissing("Audio616560_cache.dat");
                startCacheSync();
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {

                cacheBound = false;
                // The listener is dropped together with the connection.
                cacheListener = null;
            }
        };
    }

    /**
     * Gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * From API 23 changing system sounds needs the write-settings grant, so
     * Settings.System.canWrite decides; earlier versions always report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * swatchColor -1 means take the contrast colour of the toolbar theme; any other value becomes
     * the accent directly. If the theme attribute is missing, the accent keeps its previous value.
     * The muted colour is the theme's dimmed form of the accent, else the accent itself. Play,
     * pause, previous, next, title and both time views get the accent, while shuffle and repeat
     * get the muted colour until their update methods tint them by mode.
     */
    private void applyToolbarColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeResourceId = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                swatchColor = ThemeColors.getContrastColor(ThemeColors.loadTheme(this, toolbarThemeResourceId));
                accentColor = swatchColor;
            }
        } else {
            accentColor = swatchColor;
        }
        mutedColor = accentColor;
        int toolbarThemeResourceId = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            mutedColor = ThemeColors.getDimmedColor(ThemeColors.loadTheme(this, toolbarThemeResourceId), accentColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null and the same string both give
     * false.
     */
    private boolean hasNewHtml(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * False when there is no cache service or the key (a track's URI) is null or empty. Otherwise
     * the file system tells whether the cache's file for it is there.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Decides whether ringtone options are offered. A missing TelephonyManager counts as a phone,
     * and PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isCellularPhone() {
        boolean result;
        boolean isPhone = false;
        // "phone" is the TELEPHONY_SERVICE name.
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        if (tm == null) {
            result = true;
            return result;
        }
        int phoneType = tm.getPhoneType();
        if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = true;
            return isPhone;
        } else {
            result = false;
        }
        return result;
    }

    /**
     * True only when the service and this screen's playlist both exist and Playlist.isSamePlaylist
     * matches them. Playback controls and service broadcasts act only while this holds.
     */
    private boolean isPlayingThisPlaylist() {
        boolean current = false;
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
            current = true;
            return current;
        } else {
            current = false;
            return current;
        }
    }

    /**
     * Builds the share text. For example, title "Song", artist "A", no album and year "1999" gives
     * "Song (A, 1999)". A remote item also gets " " plus its URI. With no title, only the URI is
     * used; with neither, the text is empty, so the callers fall back to the app's name.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    track = track + " (";
                    if (hasArtist) {
                        track = track + artist;
                        if (hasAlbum) {
                            track = track + ", " + album;
                        }
                        if (hasYear) {
                            track = track + ", " + year;
                        }
                    } else if (hasAlbum) {
                        // Without an artist the album leads: title "Song", album "B" and year
                        // "2001" give "Song (B, 2001)".
                        track = track + album;
                        if (hasYear) {
                            track = track + ", " + year;
                        }
                    } else {
                        // Only a year: "Song" and "1999" give "Song (1999)".
                        track = track + year;
                    }
                    track = track + ")";
                }
                if (item.isRemote()) {
                    if (track.length() > 0) {
                        track = track + " ";
                    }
                    track = track + item.uri;
                }
                text = track;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        // The composed text is wrapped in the listening_to string; empty text stays empty.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Named preferences that hold the shuffle and repeat modes. The list scroll index and player
     * state go elsewhere, into getPreferences(0).
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev894708.app1061107.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name, defaulting to "OFF", is parsed with valueOf. The playlist, service and OFF
     * fallbacks apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode type = null;

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            String defaultMode = Playlist.RepeatMode.OFF.name();
            String repeatMode = sharedPreferences.getString("REPEAT_MODE", defaultMode);
            type = Playlist.RepeatMode.valueOf(repeatMode);
        }
        if (type == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            type = Playlist.RepeatMode.OFF;
        }
        return type;
    }

    /**
     * Asks the playlist manager to load the saved JSON list, passing maxAge in milliseconds as the
     * allowed age. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.action.LOAD", null, this, Audio616560_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", "Audio616560_playlist.json");
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Re-reads the seek bar each time, because onStop clears the field. When the service plays
     * this playlist, it sets the bar's maximum to the duration, shows position and duration,
     * starts the one-second ticker while playing and wires user seeks. Otherwise it disables and
     * zeroes the controls, shows the no-track title, ends the blink and redraws the rows.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingThisPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                int k;
                String s;
                seekBar.setMax(audioService.getDuration());
                // The service's text replaces the title only when no title has been shown, the
                // view is not cached, or the title is the no-track text, so a newer title from a
                // broadcast, such as an error message, is kept.
                if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                k = audioService.getPosition();
                if (k != -1) {
                    seekBar.setProgress(k);
                    s = TimeFormat.format(k);
                } else {
                    seekBar.setProgress(0);
                    s = "0:00";
                }
                setCurrentTimeText(s);
                // A duration of -1 also shows 0:00.
                k = audioService.getDuration();
                if (k != -1) {
                    s = TimeFormat.format(k);
                } else {
                    s = "0:00";
                }
                setTotalTimeText(s);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            // Only changes made by the user seek. The time text follows the thumb, but the service
            // seeks only while it still plays this list.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                    if (!b) {
                        return;
                    }
                    if (audioService == null) {
                        return;
                    }
                    if (isPlayingThisPlaylist()) {
                        audioService.seekTo(i);
                    }
                    setCurrentTimeText(TimeFormat.format(i));
                }

                @Override
                public final void onStartTrackingTouch(SeekBar sb) {

                }

                @Override
                public final void onStopTrackingTouch(SeekBar sb) {

                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinkingTitle();
            // recyclerView is set in onCreate, which runs before every caller of this method.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Creates the adapter on first use with this screen's row layout and later only swaps its
     * playlist. It then scrolls to the row saved as "listIndex" by savePlaybackState, and finally
     * starts a pending auto-play track or, when refreshPending is set, track 0.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter audiolistadapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio616560);
            recyclerView.setAdapter(audiolistadapter);
        } else {
            AudioListAdapter audiolistadapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audiolistadapter != null) {
                audiolistadapter.setPlaylist(playlist);
            }
        }
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null) {
            int scrollIndex = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }

        if (playlist != null && audioService != null) {
            boolean isCurrentPlaylist;
            if (autoPlayTrack >= 0) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The condition reads as isStopped() || (isPaused() && !isCurrentPlaylist), because && binds
                // tighter. The service therefore starts the auto-play track only when it is
                // stopped, or when it is paused on a different playlist. A service that is
                // playing, or paused on this same playlist, is never interrupted.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The launch track is used once, whether or not it started.
                autoPlayTrack = -1;
            } else if (refreshPending) {
                isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
                    playTrackAt(0);
            }
            // refreshPending is cleared only when both the playlist and the service exist, so it
            // can still fire on a later call.
            refreshPending = false;
        }
    }

    /**
     * Maps the RingtoneManager types used here, 1 ringtone, 2 notification and 4 alarm, to their
     * labels; any other value throws IllegalArgumentException. A call of setAsSound with type 4
     * therefore names the alarm sound in its toasts.
     */
    private String getSoundTypeLabel(int soundType) {
        int stringId;
        switch (soundType) {
            case 1:
                stringId = R.string.ringtone;
                break;
            case 2:
                stringId = R.string.notification_sound;
                break;
            case 4:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    /**
     * statusText is stored before the view lookup, so it is kept even when the controls are not
     * inflated.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks position as current, then fetches the row's item from the adapter; no adapter, no item
     * or no service ends here silently with the index already changed. Otherwise the service takes
     * this playlist with its retry count and auto-resume reset, and a PLAY intent with TRACK_INDEX
     * starts it.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        AudioListAdapter audiolistadapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem audioitem = null;
        if (audiolistadapter != null)
            audioitem = audiolistadapter.getItem(position);
        if (audioitem == null)
            return;
        if (audioService == null)
            return;
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass
                ());
        intent.putExtra("com.mivorio.dev894708.app1061107.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing the cached title view makes refreshPlaybackUi's title condition true, so the
        // new track's text is shown.
        trackTitleView = null;
        // Without a bound service it binds with the same intent; onServiceConnected then refreshes
        // the controls.
        if (serviceBound) {
            refreshPlaybackUi();
        } else {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Hands the list object to the manager through its static slot, which has to happen before the
     * SAVE intent starts, and the manager writes it to "Audio616560_playlist.json".
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.action.SAVE", null, this, Audio616560_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", "Audio616560_playlist.json");
        Audio616560_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, the player state name and the current index in
     * getPreferences(0); commit writes them before returning. Nothing is stored without a layout
     * manager.
     */
    private void savePlaybackState() {

        int j;
        SharedPreferences sharedpreferences;

        if (layoutManager != null) {
            j = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example when one row is taller than the list;
            // 0 is stored instead.
            if (j == -1) {
                j = 0;
            }
            sharedpreferences = getPreferences(0);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", j);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The view is looked up once and cached; a missing view leaves the text unset.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * position is a list position, soundType a RingtoneManager type. The checks run in order: mounted
     * external storage, a playlist, a valid item, not a live stream, and for ringtones a phone.
     * Each failure shows a long toast and stops.
     */
    private void setAsSound(int position, int soundType) {

        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(position))
                item = playlist.getItem(position);
            if (item == null) {

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.type.isLiveStream()) {

                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
                return;
            }
            // Without a phone only the ringtone type is refused; notification and alarm sounds
            // still go ahead.
            if (!isCellularPhone()) {
                if (soundType == RingtoneManager.TYPE_RINGTONE) {
                    int toastTextId = R.string.unable_to_set_ringtone_on_wifi;
                    Toast toast = Toast.makeText(this, toastTextId, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // SetRingtoneService does the work from the item, the playlist's folder and the type; its
        // RINGTONE_SET or ERROR broadcast goes to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev894708.app1061107.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev894708.app1061107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev894708.app1061107.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * Hands an incoming list to the service while keeping its playback position. Nothing happens
     * without a service or a list.
     */
    private void mergePlaylist(Playlist list) {
        if (audioService == null) {
            return;
        }
        if (list == null) {
            return;
        }
        Playlist playing = audioService.getPlaylist();
        if (playing != null) {
            int index;
            AudioItem current;
            Playlist.checkConsistency();
            // This only runs when the service holds a playlist other than the one this screen
            // shows, but one that is the same list as the incoming one. In that case the
            // current position moves onto the new copy, so replacing the list does not lose the
            // track that is playing.
            if (!playing.matches(playlist)) {
                if (!playing.isSamePlaylist(list)) {
                    return;
                }
                index = playing.getCurrentIndex();
                // The service's own index is trusted only if it still points at the item the
                // service is playing. Otherwise the item is searched for in the new list, first by
                // item equality and then by URI. Neither search matching leaves index at -1, and
                // isValidIndex then skips setCurrentIndex.
                if (index == -1 || !AudioItem.areSame(playing.getItem(index), audioService.getCurrentItem())) {
                    current = audioService.getCurrentItem();
                    if (current != null) {
                        index = list.indexOf(current);
                        if (index == -1) {
                            index = list.indexOfUrl(current.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (list.isValidIndex(index)) {
                    list.setCurrentIndex(index);
                }
            }
            // The incoming list takes the service's playback state whenever the service had a
            // playlist.
            list.playerState = audioService.getState();
        }
        // The service always ends up with the new list, including when it had no playlist before,
        // and counts the failed starts of its track anew.
        audioService.setPlaylist(list);
        audioService.retryCount = 0;
    }

    /**
     * message is an optional toast text. Null or empty shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        Playlist servicePlaylist = null;
        SharedPreferences preferences;
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            // The local list is shuffled at once when shuffle is turned on.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            // The service's list is reshuffled only when its order differs from the local list's,
            // so a list that already has the local order, such as the same instance adopted in
            // onServiceConnected, is shuffled once.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist)))
                servicePlaylist.shuffle();
        }
        updateShuffleIndicator(shufflemode);
        preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored under "PLAYLIST_MODE", where getShuffleMode reads it back.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Sets the repeat mode on the service and the local list, redraws the indicator, stores it
     * under "REPEAT_MODE" and shows message when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        updateRepeatIndicator(repeatmode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Both buttons share clickListener; the listener tells them apart by which, -1 for OK and -2
     * for cancel. Back or a touch outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * type is the context menu group (1, 2 or 3) and doubles as the permission request code, so
     * onRequestPermissionsResult can tell the sounds apart. With storage granted the sound is set
     * at once and the pending request cleared. Otherwise a rationale dialog comes first when the
     * system asks for one; its OK sends the request, while cancel or back clears the pending
     * request.
     */
    private void requestStoragePermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                pendingType = -1;
                                pendingPosition = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio616560.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                return;
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {

                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(position, 1);
                    break;
                case 2:
                    setAsSound(position, 2);
                    break;
                case 3:
                    // Group 3 is the alarm, whose RingtoneManager type is 4, so it is passed by
                    // name.
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }

    }

    /**
     * Stores the request, then asks through a dialog to open the system screen that grants
     * write-settings to this package. Request code 50 brings the user back to onActivityResult,
     * which continues with the storage step; cancel or back drops the request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        int r = R.string.write_settings_permission_request;
        showConfirmDialog(getString(r), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                    {
                        pendingType = -1;
                        pendingPosition = -1;
                        return;
                    }
                    case -1:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        String s = "package:com.mivorio.dev894708.app1061107";
                        Uri uri = Uri.parse(s);
                        intent.setData(uri);
                        Audio616560.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        pendingType = -1;
                        pendingPosition = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {

                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Starts a playlist rebuild: a playlist built with this screen's path, source, modes and owner
     * class goes to the manager's static slot, and an EXPAND intent names the four resource arrays
     * for files, titles, descriptions and types, plus the JSON file to save into afterwards. The
     * refresh spinner runs until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an expanding
     * error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio616560_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio616560/playlist_1061107_894708_616560";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist expanderPlaylist = expander.build();
        Audio616560_PlaylistManager.setLoadedPlaylist(expanderPlaylist);
        int expandIntentId = R.array.Audio616560_track_files;
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILES_RES_ID",
                expandIntentId);
        expandIntentId = R.array.Audio616560_track_titles;
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.TITLES_RES_ID",
                expandIntentId);
        expandIntentId = R.array.Audio616560_track_descriptions;
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                expandIntentId);
        expandIntentId = R.array.Audio616560_track_types;
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                expandIntentId);

        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", "Audio616560_playlist.json");
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * A negative position means no row and is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu groups encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * each item's id is the row position, which onContextItemSelected reads back. An invalid row
     * gets no entries; a row without an item gets a generic title and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616560_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens, from the activity_000_classes array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * customColor is the toolbar colour, with -1 meaning none, so the control bar keeps its
     * background. themeColor goes to applyToolbarColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int customColor, int themeColor) {
        if (customColor != -1) {
            toolbarColor = customColor;
            LinearLayout controlStrip = (LinearLayout) findViewById(R.id.music_controls);
            if (controlStrip != null)
                controlStrip.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(themeColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write-settings screen. If the grant is now there and a sound
     * request waits, the storage step follows; otherwise the request is dropped. Every result
     * still reaches the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestStoragePermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar by view id. Play hands this playlist to the service and starts it
     * at the current index, or 0 without a playlist; pause and stop send their actions. Previous
     * and next go to the service only while it plays this list, and otherwise just move the local
     * index and redraw the rows. Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService == null) return;
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex;
            if (playlist != null) {
                trackIndex = playlist.getCurrentIndex();
            } else {
                trackIndex = 0;
            }
            String s = "com.mivorio.dev894708.app1061107.extra.TRACK_INDEX";
            intent.putExtra(s, trackIndex);
            s = "com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE";
            intent.putExtra(s, 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.pause) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass
                    ());
            startService(intent);
        } else if (id == R.id.stop) {
            if (audioService == null) return;
            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass
                    ());
            startService(intent);
        } else if (id == R.id.prev) {

            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass
                        ());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                int toast = R.string.error_no_playlist;
                Toast.makeText(this, toast, 1).show();
            }
        } else if (id == R.id.next) {

            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                int toast = R.string.error_no_playlist;
                Toast.makeText(this, toast, 1).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on and turns shuffle off.
            Playlist.ShuffleMode shuffle = getShuffleMode();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                String toast = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(mode, toast);
                return;
            } else {
                Playlist.ShuffleMode mode1 = Playlist.ShuffleMode.SEQUENTIAL;
                String toast1 = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(mode1, toast1);
                return;
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; from ONE_TRACK, for
            // example, a tap gives ALL_TRACKS and the repeating-all toast.
            Playlist.RepeatMode type = this.getRepeatMode();
            switch (type) {
                case OFF: {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    String toastText = getString(R.string.repeating_current_song);
                    this.setRepeatMode(mode, toastText);
                    break;
                }
                case ONE_TRACK: {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    String toastText = getString(R.string.repeating_all_songs);
                    this.setRepeatMode(mode, toastText);
                    return;
                }
                case ALL_TRACKS: {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    String toastText = getString(R.string.repeat_is_off);
                    this.setRepeatMode(mode, toastText);
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * The item id is the row position given when the menu was built, and the group selects the
     * action. Handled groups end in true, including cases that do nothing, such as a row without
     * an item; unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        int id = item.getItemId(); // Index which was long-clicked
        if (id == -1) {
            return super.onContextItemSelected(item);
        }
        Intent canWriteIntent;
        int groupId = item.getGroupId();
        switch (groupId) {
            // Stores the item and shows progress dialog 3; onPrepareDialog then starts the look-up
            // for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Sound groups first need write-settings where canWriteSettings is false;
            // requestWriteSettingsPermission then leads to the storage request through
            // onActivityResult.
            case 1:
                if (this.ringtoneEnabled) {

                    if (canWriteSettings()) {
                        this.requestStoragePermission(1, id);
                        return true;
                    } else {
                        this.requestWriteSettingsPermission(1, id);
                        return true;
                    }
                }
                break;
            case 2:
                if (this.notificationEnabled) {

                    if (canWriteSettings()) {
                        this.requestStoragePermission(2, id);
                        return true;
                    } else {
                        this.requestWriteSettingsPermission(2, id);
                        return true;
                    }
                }
                break;
            case 3:
                if (this.alarmEnabled) {

                    if (canWriteSettings()) {
                        this.requestStoragePermission(3, id);
                        return true;
                    } else {
                        this.requestWriteSettingsPermission(3, id);
                        return true;
                    }
                }
                break;
            case 4:
                if (this.shareEnabled) {
                    // Shares the row's description as plain text; an empty description falls back
                    // to listening_to with the app's name.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(id);
                        if (audioItem != null) {
                            String describeItem = this.describeItem(audioItem);
                            if (describeItem.length() == 0) {
                                int defaultStringId = R.string.listening_to;
                                describeItem = this.getString(defaultStringId,
                                        AppInfo.getName(this, this.appLabelId));
                            }
                            Intent action = new Intent("android.intent.action.SEND");
                            String type = "text/plain";
                            action.setType(type);
                            String extraName = "android.intent.extra.TEXT";
                            action.putExtra(extraName, describeItem);
                            intent = action;
                        } else {
                            int toastText = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, toastText, 1).show();
                            intent = null;
                        }
                    } else {
                        int toastText = R.string.error_no_playlist;
                        Toast.makeText(this, toastText, 1).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                this.playTrackAt(id);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Downloads a track and plays it when done. A PLAY intent for AudioService carries the
            // row index, player type 0, playlist id, the manager's preferences name and the title,
            // plus a pending LOAD intent for the playlist file. That PLAY intent, wrapped in its
            // own PendingIntent, is what the cache fires after downloading.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = this.playlist;
                        String audioTitle = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev894708.app1061107.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            String id1 = currentPlaylist.id;
                            playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYLIST_ID", id1);
                        }
                        String prefsName = Audio616560_PlaylistManager.getPrefsName();
                        playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYLIST_MANAGER_PREFIX", prefsName);
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.TITLE", audioTitle);
                        }
                        String loadFileName = "Audio616560_playlist.json";
                        Intent loadIntent = Audio616560_PlaylistManager.createLoadIntent(this, loadFileName);
                        // FLAG_IMMUTABLE keeps whoever fires these pending intents from changing
                        // their extras.
                        int flags = PendingIntent.FLAG_IMMUTABLE;
                        int loadIntentCode = IdGenerator.next();
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntent matching ignores extras, so a repeated code with these
                        // flags could hand back an older intent carrying an old track index or title.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, loadIntentCode, loadIntent, flags);
                        String loadIntentExtra = "com.mivorio.dev894708.app1061107.extra.PLAYLIST_LOAD_INTENT";
                        playIntent.putExtra(loadIntentExtra, loadPendingIntent);
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, flags);
                        if (playPendingIntent == null) {
                            int toastText = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, toastText, 1).show();
                            return true;
                        }
                        // The list file is written first, so the LOAD that the PLAY carries finds it.
                        savePlaylist();
                        // A bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY true and the same pending PLAY starts the cache
                        // service.
                        if (this.cacheService != null) {
                            this.cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev894708.app1061107.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI", audioItem.uri);
                            String autoplayExtra = "com.mivorio.dev894708.app1061107.extra.AUTOPLAY";
                            downloadIntent.putExtra(autoplayExtra, true);
                            String autoplayIntentExtra = "com.mivorio.dev894708.app1061107.extra.AUTOPLAY_INTENT";
                            downloadIntent.putExtra(autoplayIntentExtra, playPendingIntent);
                            this.startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            // Queues a download without playback, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false. Rows that are not downloadable or are live streams are skipped;
            // the item counts as handled either way.
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(audioItem.uri);
                        } else {
                            Intent intent1 = new Intent("com.mivorio.dev894708.app1061107.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI", audioItem.uri);
                            String s = "com.mivorio.dev894708.app1061107.extra.AUTOPLAY";
                            intent1.putExtra(s, false);
                            this.startService(intent1);
                        }
                    }
                }
                return true;
            // Cancelling needs the bound cache service; otherwise nothing happens.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            // Pause and stop (groups 16 and 17) act only on the row the service is playing from
            // this list.
            case 16:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    canWriteIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass
                            ());
                    this.startService(canWriteIntent);
                    return true;
                }
                break;
            case 17:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    canWriteIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(canWriteIntent);
                    return true;
                }
                break;
            // Restarts a row from the beginning. The playing row also seeks the service to 0; any
            // row has its cached progress set to 0 when the cache is bound. The rows are redrawn
            // when something changed.
            case 18:

                if (audioService != null && this.playlist != null) {
                    boolean updateList = false;
                    boolean isPlaylistPlaying = this.playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaylistPlaying && this.playlist.isCurrentIndex(id)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        int playPosition = 0;
                        audioService.seekTo(playPosition);
                        if (this.cacheService != null) {
                            int cachePosition = 0;
                            this.cacheService.setProgress(this.playlist.getItemUri(id), cachePosition);
                        }
                        updateList = true;
                    } else if (this.cacheService != null) {
                        int cachePosition = 0;
                        this.cacheService.setProgress(this.playlist.getItemUri(id), cachePosition);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            // Deletes the row's cached copy, through the bound service or a DELETE intent.
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(id);
                    if (audioItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent intent1 = new Intent("com.mivorio.dev894708.app1061107.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent1.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI", audioItem.uri);
                            this.startService(intent1);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the screen: inflates the controls, wires the buttons as click targets, sets up the
     * list, restores saved dialog and refresh state, reads the auto-play track, then gets the
     * playlist. Colours and the ad banner come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio616560_activity_title);
        // The player controls are inflated from a stub. With an inflated id of -1 (View.NO_ID) the
        // inflated root keeps the id from its own layout. If inflation yields nothing, the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            int id = -1;
            stub.setInflatedId(id);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button1 = (ImageButton) findViewById(R.id.prev);
        if (button1 != null) {
            button1.setOnClickListener(this);
        }
        ImageButton button2 = (ImageButton) findViewById(R.id.next);
        if (button2 != null) {
            button2.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
        recyclerView = recycler;
        // setHasFixedSize tells the list that its own size does not change with its content.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutMgr = new LinearLayoutManager(this);
        layoutManager = layoutMgr;
        recyclerView.setLayoutManager(layoutMgr);
        if (appLabelId == -1) {
            this.appLabelId = AppInfo.getLabelId(this);
        }
        boolean hasTrackInfo = false;
        // A look-up in progress, shown by a saved pendingItem, counts as track info being shown.
        if (savedInstanceState != null) {
            hasTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = hasTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (this.pendingItem != null) {
                hasTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.refreshPending = false;
        int idTypes = R.array.Audio616560_track_types;
        // When the manager is idle, an expandable list is loaded through it, and any other list is
        // built here from the four resource arrays and shown at once. When the manager is busy
        // loading or expanding, its broadcast brings the list later.
        if (!Audio616560_PlaylistManager.isLoadingOrExpanding(this)) {
            boolean playlistExpandable = Playlist.isExpandable(this, idTypes, R.array.Audio616560_track_files);
            this.playlistExpandable = playlistExpandable;
            if (this.playlistExpandable) {
                this.refreshAvailable = true;
                long stale;
                // The allowed age is 86,400,000 ms (24 hours) normally, and 0 when the track info
                // dialog was shown or a look-up was pending.
                if (!this.showingTrackInfo && !hasTrackInfo) {
                    stale = 86400000L;
                    this.loadPlaylistIfStale(stale);
                } else {
                    stale = 0L;
                    this.loadPlaylistIfStale(stale);
                }
            } else {
                Playlist.PlaylistExpander playlistexpander2 = new Playlist.PlaylistExpander(this);
                final String prefsString = "Audio616560/playlist_1061107_894708_616560";
                playlistexpander2.path = prefsString;
                Playlist.PlaylistExpander playlistexpander3 = playlistexpander2.fromResources(this, R.array.Audio616560_track_files, R.array.Audio616560_track_titles, R.array.Audio616560_track_descriptions, R.array.Audio616560_track_types);
                Playlist.PlaylistSource playlistsource = Playlist.PlaylistSource.AUTOMATIC;
                playlistexpander3.source = playlistsource;
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                playlistexpander3.shuffleMode = shufflemode;
                Playlist.RepeatMode repeatmode = getRepeatMode();
                playlistexpander3.repeatMode = repeatmode;
                String s3 = getClass().getName();
                playlistexpander3.ownerClassName = s3;
                Playlist playlist2 = playlistexpander3.build();
                playlist = playlist2;
                refreshPlaylistAdapter();
            }
        } else {
            // A fresh start while the manager is busy still decides whether refresh is offered; a
            // recreated activity already restored these flags above.
            if (savedInstanceState == null) {
                boolean playlistExpandable = Playlist.isExpandable(this, idTypes, R.array.Audio616560_track_files);
                this.playlistExpandable = playlistExpandable;
                this.refreshAvailable = playlistExpandable;
            }
            // A running expansion shows the spinner, deferred by startRefreshAnimation until the
            // menu exists.
            if (Audio616560_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys set the music volume on this
        // screen.
        setVolumeControlStream(3);
        LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, banner);
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display mainDisplay = windowManager.getDefaultDisplay();
        if (mainDisplay != null) {
            displayRotation = mainDisplay.getRotation();
        }
        // -1 takes the colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated layout kept in trackInfoView, which onPrepareDialog
     * fills; OK or cancel clears showingTrackInfo so it is not shown again after recreation.
     * Dialog 3 is an indeterminate progress dialog for the look-up.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                int layout = R.layout.audio_track_info;
                View inflatedView = layoutInflater.inflate(layout, null);
                trackInfoView = inflatedView;
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancelling dialog 3 cancels the look-up, forgets the item and removes the dialog
                // so the next request builds a fresh one. Without a task nothing is cleared.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Share is shown as an always-visible toolbar action (2) with an icon, or removed. The refresh
     * item is kept only when refresh is available, and a spinner requested earlier starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        int i = R.menu.audio_list_options_menu;
        menuinflater.inflate(i, menu);
        if (shareInToolbar) {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(2);
                if (menuitem != null) {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, true);
    }

    /**
     * Shows the content ad again once the delayed ad load arrives.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout banner = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, banner);
    }

    /**
     * Cancels the running look-up and drops the item and the service reference before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu commands. Go-to-current scrolls the current row to the top only while the service plays
     * this list. Refresh saves the scroll state and rebuilds the list. Repeat items need a
     * playlist, else they fall to the superclass; shuffle items also continue to the superclass
     * after setting the mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
                layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
            } else {
                Toast.makeText(this, R.string.no_current_track, 1).show();
            }
            return true;
        }
        if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }
        if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            }
        } else if (id == R.id.share) {
            // The service's now-playing text goes inside listening_to, skipped when it is the
            // no-track text, and a remote track adds a space and its URI. Without a track the
            // current row's describeItem is used, and the app name is the last resort.
            String s = "";
            if (audioService != null && audioService.hasTrack()) {
                String s1 = audioService.getNowPlayingText();
                if (s1 != null && s1.length() > 0 && !s1.equals(getString(R.string.no_track))) {
                    s = getString(R.string.listening_to, s1);
                }
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.isRemote()) {
                    if (s.length() > 0) {
                        s = s + " ";
                    }
                    s = s + audioitem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                s = describeItem(playlist.getCurrentItem());
            }
            if (s.length() == 0) {
                s = getString(R.string.listening_to, AppInfo.getName(this, appLabelId));
            }
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", s);
            startActivity(intent);
            return true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent1 = new Intent(audioService.getStopAction(), null, this, audioService.getClass
                        ());
                startService(intent1);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves scroll and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the track info fields: a placeholder title when there is none, and
     * each of artist, album, year, stream and description with its heading and divider hidden when
     * empty. Dialog 3 starts the look-up chosen by the kind of pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String title;
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    } else {
                        title = trackInfoTitle;
                    }
                    titleView.setText(title);
                }
                View header = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is set, when the
                            // view can scroll that far.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {

                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live streams are queried with a PlaybackListener task when hasNewHtml accepts the
            // URI, else shown with empty info at once. Assets are opened under the playlist folder
            // and read by AssetInfoTask. Everything else goes to StreamInfoTask with its URI.
            AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (hasNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        AudioItemCallback itemCallback = new AudioItemCallback(this, audioItem);
                        PlaybackListener playbackListener = new PlaybackListener(itemCallback);
                        pendingTask = playbackListener;
                        String source = audioItem.uri;
                        playbackListener.execute(new String[]{source});
                    } else {
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = audioItem;
                    TrackInfoCallback callback = new TrackInfoCallback(this, audioItem);
                    boolean isAsset = audioItem.isAsset();
                    if (isAsset) {
                        AssetInfoTask infoTask = new AssetInfoTask(callback);
                        pendingTask = infoTask;
                        try {
                            String fileName = audioItem.uri;
                            String parentPath = playlist.folder;
                            String filePath = fileName;
                            // An empty or null folder leaves the bare file name; folder "a" and
                            // file "b.mp3" give "a/b.mp3".
                            if (parentPath != null && !"".equals(parentPath)) {
                                filePath = parentPath + "/" + fileName;
                            }
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(filePath);
                            infoTask.execute(new AssetFileDescriptor[]{fileDescriptor});
                            return;
                        } catch (IOException ioException) {
                            // An asset that cannot be opened clears the look-up and posts
                            // ShowTrackInfoTask for the item instead.
                            ioException.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (uiHandler != null)
                                uiHandler.post(new ShowTrackInfoTask(this, audioItem));
                        }
                    } else {
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else if (uiHandler != null) {
                // With no item to look up, TrackInfoErrorTask is posted.
                Runnable task = new TrackInfoErrorTask(this);
                uiHandler.post(task);
            }
        }
    }

    /**
     * Checks the shuffle and repeat submenu items that match the current modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem;
        SubMenu shuffleSubMenu;
        SubMenu subMenu;
        MenuItem repeatMenuItem;

        shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            shuffleSubMenu = shuffleMenuItem.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int menuItemId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                } else {
                    menuItemId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = shuffleSubMenu.findItem(menuItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuItemId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        boolean menuCreated = super.onPrepareOptionsMenu(menu);
        return menuCreated;

    }

    /**
     * Request codes are the context menu groups from requestStoragePermission; group 3 maps to
     * RingtoneManager type 4. grantResults is empty when the request is interrupted, so its length
     * is checked first, and 0 is PERMISSION_GRANTED. The pending request is cleared after any
     * result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingPosition, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingPosition, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsSound(pendingPosition, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingPosition = -1;

    }

    /**
     * Only expandable lists act here: ads are refreshed and the manager's last status is read.
     * EXPANDED expands again, SAVED reloads when older than 24 hours, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();
            LoadState loadState = Audio616560_PlaylistManager.readStatus(this);
            if (loadState == LoadState.EXPANDED) {
                expandPlaylist();
            } else {
                if (loadState == LoadState.SAVED) {
                    long playlistExpiration = 86400000L;
                    loadPlaylistIfStale(playlistExpiration);
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info state and refresh flags. The dialog's scroll offset is read from the
     * view only while the dialog shows; otherwise the key is left out and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is stored only when set, so onCreate reads null otherwise.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service unless a binding exists or is in progress, binds the cache service,
     * registers the receivers and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlaybackMode(this);
        if (serviceBinding || serviceBound) {
        } else {
            serviceBinding = true;
            // The binding intent carries the START action and player type 0.
            Intent start = new Intent("com.mivorio.dev894708.app1061107.audio.action.START", null, this, AudioService.class);
            start.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            bindService(start, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound too, so the cache actions reach it directly.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // All four receivers are registered here and unregistered in onStop, so they only receive
        // while the activity is started.
        if (audioReceiver == null) {
            String stateAction = "com.mivorio.dev894708.app1061107.broadcast.STATE_CHANGED";
            IntentFilter audioFilter = new IntentFilter(stateAction);
            String textAction = "com.mivorio.dev894708.app1061107.broadcast.NOW_PLAYING_TEXT_CHANGED";
            audioFilter.addAction(textAction);
            String posAction = "com.mivorio.dev894708.app1061107.broadcast.POSITION_CHANGED";
            audioFilter.addAction(posAction);
            String trackAction = "com.mivorio.dev894708.app1061107.broadcast.TRACK_CHANGED";
            audioFilter.addAction(trackAction);
            String errorAction = "com.mivorio.dev894708.app1061107.broadcast.ERROR";
            audioFilter.addAction(errorAction);
            String category = "android.intent.category.DEFAULT";
            audioFilter.addCategory(category);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }
        if (ringtoneReceiver == null) {
            String ringtoneAction = "com.mivorio.dev894708.app1061107.SetRingtoneService.RINGTONE_SET";
            IntentFilter ringtoneFilter = new IntentFilter(ringtoneAction);
            String errorAction = "com.mivorio.dev894708.app1061107.SetRingtoneService.ERROR";
            ringtoneFilter.addAction(errorAction);
            String category = "android.intent.category.DEFAULT";
            ringtoneFilter.addCategory(category);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistReceiver == null) {
            String loadedAction = "com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.broadcast.PLAYLIST_LOADED";
            IntentFilter playlistFilter = new IntentFilter(loadedAction);
            String notLoadedAction = "com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
            playlistFilter.addAction(notLoadedAction);
            String savedAction = "com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.broadcast.PLAYLIST_SAVED";
            playlistFilter.addAction(savedAction);
            String expandedAction = "com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
            playlistFilter.addAction(expandedAction);
            String errorAction = "com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.broadcast.ERROR";
            playlistFilter.addAction(errorAction);
            String category = "android.intent.category.DEFAULT";
            playlistFilter.addCategory(category);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev894708.app1061107.AudioCache.broadcast.LOADED");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        // With no service yet, this shows the idle state until onServiceConnected refreshes again.
        refreshPlaybackUi();
    }

    /**
     * Mirrors onStart. An expandable list is saved unless the manager is already saving or
     * expanding; the cache sync is cancelled, both services are unbound and all receivers removed.
     * The cached title view and seek bar are cleared so they are looked up again, and the spinner
     * stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio616560_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Ends the look-up state, then on the UI thread removes dialog 3, fills the info fields and
     * shows dialog 2. Artist, album and year are emptied, so only title, stream details and
     * description show. Because the work is posted, a caller on another thread never touches the
     * views.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler == null) {
        } else {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // Real stream info is anything other than null or the ShoutcastInfo.empty()
                    // object, compared by reference. A song title then follows the item title
                    // after a blank line: "Radio" and "Tune" give "Radio", an empty line, then
                    // "Tune".
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String s = System.getProperty("line.separator");
                        trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0
                                ? item.title + s + s + shoutcastInfo.getSongTitle() : item.title;
                        // Five lines: online when status is non-zero and offline otherwise,
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcastText = new StringBuilder()
                                .append(getString(shoutcastInfo.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline)).append(s)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(shoutcastInfo.currentListeners),
                                        Integer.valueOf(shoutcastInfo.uniqueListeners))).append(s)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(shoutcastInfo.peakListeners))).append(s)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(shoutcastInfo.maxListeners))).append(s)
                                .append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(shoutcastInfo.bitrate))).toString();
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info opens at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track info dialog is on its way: the look-up has ended.
     */
    void clearTrackInfo() {
        pendingTask = null;
    }

    /**
     * No item waits for its track info any more.
     */
    void refreshTrackInfoState() {
        pendingItem = null;
    }

    /**
     * The track info dialog opens at its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Reads "PLAYLIST_MODE", defaulting to SEQUENTIAL, parsed with valueOf; the playlist, service
     * and SEQUENTIAL fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode type = null;

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            String defaultMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String playlistMode = sharedPreferences.getString("PLAYLIST_MODE", defaultMode);
            type = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        if (type == null) {
            if (playlist != null)
                type = playlist.shuffleMode;
            else if (audioService != null)
                type = audioService.getShuffleMode();
            else
                type = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return type;
    }

    /**
     * OFF uses the plain repeat icon in the muted colour, ONE_TRACK the repeat-one icon in the
     * accent, and ALL_TRACKS the plain icon in the accent. The final filter sets the chosen
     * colour.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int colorValue = 0;
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) return;
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorValue = mutedColor;
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                colorValue = accentColor;
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorValue = ThemeColors.getColorFromAttr(this, R.attr.colorPrimary);
                imageView.setColorFilter(colorValue);
                colorValue = accentColor;
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                colorValue = mutedColor;
        }
        if (imageView != null)
            imageView.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
    }

    /**
     * SHUFFLE tints the current icon with the accent; SEQUENTIAL and any other value reset the
     * shuffle icon in the muted colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        int colorValue = 0;
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    colorValue = accentColor;
                    break;
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorValue = mutedColor;
                    ib.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(mutedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            ib.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Expands the refresh item's action view as a spinner. Without the item yet, the request is
     * remembered in refreshSpinning for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        } else {
            // No menu item yet: start once the options menu is created
            refreshSpinning = true;
        }
    }

    /**
     * Collapses the spinner if the item exists and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Stops the blink and leaves the time visible (0), so a stop during the hidden phase does not
     * leave it hidden. The time view has to be found first.
     */
    private void stopBlinkingTitle() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(0);
        }
    }

    /**
     * The pause button shows only while the service is playing this list, and play shows
     * otherwise; isPlaying true with another playlist in the service still shows play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean weArePlayingAndBuffered;
        weArePlayingAndBuffered = isPlaying && isPlayingThisPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (weArePlayingAndBuffered)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (weArePlayingAndBuffered)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev894708.app1061107.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("com.mivorio.dev894708.app1061107.SetRingtoneService.ERROR".equals(action)) {
                return;
            } else
                return;
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded list becomes this screen's
     * playlist with the stored modes, is merged into the service and shown; NOT_LOADED triggers an
     * expansion from resources; an expanding error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatmode;
            boolean flag;
            Playlist playlist1;
            String s = intent.getAction();
            if ("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
                flag = true;
                // flag is true when a service exists and either has no playlist or has the same
                // list: no service gives false, an empty service true, a different list false.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    flag = false;
                }
                repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                playlist1 = Audio616560_PlaylistManager.getLoadedPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is saved back at once, and the controls and blink are
                    // refreshed.
                    savePlaylist();
                    if (flag) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                            if (blinkHelper != null)
                                blinkHelper.start();
                    }
                }
            } else if ("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
                expandPlaylist();
            } else if ("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
                // An expanded list goes the same way as a loaded one, but is not saved here, since
                // the EXPAND request asked the manager to save it; the spinner stops whether or
                // not a list came.
                flag = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    flag = false;
                }
                repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                playlist1 = Audio616560_PlaylistManager.getLoadedPlaylist();
                if (playlist1 != null) {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    mergePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (flag) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)) {
            } else if ("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.broadcast.ERROR".equals(s)) {
                String loadStatus = intent.getStringExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.STATUS");
                if (loadStatus != null) {
                    LoadState loadState = LoadState.valueOf(loadStatus);
                    switch (loadState) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handles the audio service's broadcasts and drops all of them unless the service plays this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SeekBar sb;
            if (!isPlayingThisPlaylist()) {
                return;
            }
            String action = intent.getAction();
            if ("com.mivorio.dev894708.app1061107.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.STATE");
                intent.getIntExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);
                String noTrack = getString(R.string.no_track);
                // Preparing shows the service's text and the pause button and zeroes the time.
                // Stopped zeroes it, shows play and blanks the title unless it is the no-track
                // text. Playing refreshes all controls; Paused shows play and starts the blink.
                // Rows are redrawn after each state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinkingTitle();
                        sb = seekBar;
                        if (sb != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinkingTitle();
                        if (statusText != null && !statusText.equals(noTrack))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinkingTitle();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null)
                            blinkHelper.start();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter audioAdapter = recyclerView.getAdapter();
                if (audioAdapter != null)
                    audioAdapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev894708.app1061107.broadcast.POSITION_CHANGED".equals(action)) {
                // Position changes apply only while the seek bar is known; the extra defaults to
                // 0.
                sb = seekBar;
                if (sb != null) {
                    String string = "com.mivorio.dev894708.app1061107.extra.SEEK_POSITION";
                    int seekPosition = intent.getIntExtra(string, 0);
                    seekBar.setProgress(seekPosition);
                    String seekString = TimeFormat.format(seekPosition);
                    setCurrentTimeText(seekString);
                }
            } else if ("com.mivorio.dev894708.app1061107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.NOW_PLAYING_TEXT");
                String noTrack = getString(R.string.no_track);
                // An empty or missing text shows the no-track text. A stopped service blanks a
                // real title instead of showing the new text.
                int length = 0;
                if (text != null) {
                    length = text.length();
                }
                if (length == 0) {
                    text = noTrack;
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(noTrack)) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev894708.app1061107.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev894708.app1061107.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String errorExtra = "com.mivorio.dev894708.app1061107.extra.ERROR_MESSAGE";
                String errorMessage = intent.getStringExtra(errorExtra);
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the cache's LOADED broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The index has loaded, so the sync runs again on the rows it now holds.
            startCacheSync();
        }
    }

    /** Starts a CacheSyncTask for this screen, in the field that onStop cancels. */
    private void startCacheSync() {
        syncTask = new CacheSyncTask();
        syncTask.activity = this;
        syncTask.execute();
    }

    /**
     * Background pass over the playlist that brings the cache service's records in line with the
     * files on disk and with playback. It returns whether any record changed, and onPostExecute
     * then redraws the rows. It reads the activity's fields from its worker thread and stops
     * between rows once cancelled.
     */
    final class CacheSyncTask
            extends AsyncTask {
        Audio616560 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.cacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();
                // With a service the pass also marks play states; without one it only fixes
                // pinning.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist plays, AudioItem.empty() is used as the current item,
                    // so no row matches.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int tracks = activity.playlist.size();
                    for (int i = 0; i < tracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fileName = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.cacheService.isTracked(fileName)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fileName);
                            // A pinned record stays pinned only while caching is enabled and its
                            // file exists; otherwise it is unpinned.
                            if (cacheItem.pinned) {
                                if (!(cachingEnabled && activity.cachedFileExists(fileName))) {
                                    activity.cacheService.setPinned(fileName, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished, unpinned download is pinned when caching is on and
                                // its file exists, and otherwise reset to NONE; a deleted file,
                                // for example, turns DOWNLOADED into NONE.
                                if (cachingEnabled && activity.cachedFileExists(fileName)) {
                                    activity.cacheService.setPinned(fileName, true);
                                } else {
                                    activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With auto-download on, queued items that are downloadable and not
                            // live start downloading.
                            if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.startDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrent)) {
                                // A record still marked playing or streaming is set to STOPPED
                                // once its row is no longer the current one.
                                activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row gets STREAMING, PLAYING or PAUSED from the service. A
                        // service that is neither playing nor paused leaves the record unchanged.
                        if (isCurrentPlaylist && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(fileName, newState);
                            changed = true;
                        }
                    }

                } else {
                    // Without a service the same pinning rules apply, skipping records that need
                    // no change so they do not count as changed.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String fileName = audioItem.uri;
                            if (activity.cacheService.isTracked(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && activity.cachedFileExists(fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setPinned(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cachingEnabled && activity.cachedFileExists(fileName)) {
                                        activity.cacheService.setPinned(fileName, true);
                                    } else {
                                        activity.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boxed result tells onPostExecute whether to redraw.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only when the pass finished uncancelled and changed something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
