/*
 * Lists the tracks of one playlist and drives playback and caching through two bound services,
 * showing their state in a control bar of play, pause, seek, time and title views. The playlist is
 * either built at once from resource arrays or obtained from a separate manager service that
 * loads, expands and saves a JSON file and answers with local broadcasts; on those broadcasts the
 * activity adopts the new list and hands it to the playback service. Commands reach the playback
 * service as intents, while broadcasts and a one-second poll update the bar. onStart binds and
 * registers receivers, and onStop unbinds, unregisters and may save.
 */
package com.mivorio.dev894708.app1061107;

import android.Manifest;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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

import com.mivorio.dev894708.app1061107.AudioService.PlaybackState;
import com.mivorio.dev894708.app1061107.CacheItem.CacheState;
import com.mivorio.dev894708.app1061107.Playlist.RepeatMode;
import com.mivorio.dev894708.app1061107.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Serves as its own click listener for the control bar and as the adapter's row-click and
 * row-context-menu listener. Row taps go to onItemClick, and row menus are built by
 * onCreateItemContextMenu and answered by onContextItemSelected.
 */
@SuppressWarnings("WeakerAccess")
public class Audio616563 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    /**
     * Dialog ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog
     * fills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Marks pendingPermissionGroup as holding no ringtone request. The real groups 1, 2 and 3 are
     * the context-menu group ids for ringtone, notification and alarm, and the same numbers serve
     * as permission request codes.
     */
    private final static int PERMISSION_GROUP_NONE = -1;
    private static boolean defaultEnabled = true;

    @SuppressWarnings("CanBeFinal")
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * The list shown in the RecyclerView. Manager broadcasts replace it, and onServiceConnected
     * may swap it for the instance the playback service returns when both describe the same
     * playlist.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Group and row of a ringtone request that is waiting on a permission dialog, the system
     * write-settings screen or a runtime permission result. Every exit path of those flows resets
     * them to PERMISSION_GROUP_NONE and -1.
     */
    private int pendingPermissionGroup = PERMISSION_GROUP_NONE;
    private int pendingPermissionItem = -1;
    /**
     * URL that isNewStatus compares against a live stream's URL. When the two are equal, the track
     * info look-up is skipped and empty stream info is shown. The value is kept across recreation
     * under its saved-state key.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being looked up, and the task doing the look-up. Cancelling the progress
     * dialog or reaching onDestroy cancels the task. pendingItem is also saved in instance state,
     * so onCreate can tell that a look-up was in progress.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * Content of the track info dialog, filled by showTrackInfo and read by onPrepareDialog. These
     * fields are saved and restored, so the dialog shows the same values after the activity is
     * recreated.
     */
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * When set, the first track starts once the service is known and is idle or paused on another
     * playlist. onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing. It is saved in
     * instance state and compared with the no_track string to decide whether a fresh now-playing
     * text may overwrite the title.
     */
    private String statusText;
    /**
     * The refresh action, whose expanded action view serves as a spinner. While the menu does not
     * exist yet, showRefreshSpinner sets progressWhenReady instead, and onCreateOptionsMenu starts
     * the spinner once the item exists.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    private boolean configChangeRetained;
    /**
     * needRefreshAction decides whether the options menu keeps its refresh item.
     * playlistExpandable marks a playlist built by the manager service, which also governs saving
     * in onStop and reloading in onRestart.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private View trackInfoView;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Background pass that reconciles cache records with the playlist; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Read from preferences in each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private TextView totalTimeView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set from the result of bindService, so onStop unbinds only when a bind was accepted.
     */
    private boolean cacheBound;
    private AudioCacheListener cacheListener;
    private int toolbarColor;
    /**
     * Tints for the control bar, replaced by applyThemeColors. normalColor is for buttons and
     * text; accentColor is for the shuffle and repeat indicators in their inactive state.
     */
    private int accentColor = 0xDFFFFFFF;
    private int normalColor = 0xDFFFFFFF;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected. Together with
     * serviceBound, it keeps onStart from binding twice and lets onStop unbind in either state.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    /**
     * Switches for the context menu entries. onCreateItemContextMenu adds an entry only when its
     * switch is on, and onContextItemSelected checks the switch again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Resource id of the app's label, resolved once in onCreate and used for the share fallback
     * text.
     */
    int appLabelId = -1;

    /**
     * Blink phase: whether the next blink run shows the current time label.
     */
    private boolean labelVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted here from look-up
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track requested by the launching intent's AutoPlayTrack extra, or -1 when none. It is played
     * once and then reset.
     */
    private int autoPlayTrack = -1;

    // Toggles the current time label while playback is paused
    @SuppressWarnings("FieldCanBeLocal")
    private BlinkController blinkHelper = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (labelVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipping the flag after applying the current phase makes successive runs
                // alternate: visible, invisible, visible.
                labelVisible = !labelVisible;
            }
        }
    });

    /**
     * Title first, then album, artist and year in brackets, skipping empty ones. E.g. title
     * "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)". With no title only
     * the URL is used and isRemote is not consulted. A null item, or one with neither title
     * nor URL, yields "", so the callers fall back to the app's name.
     */
    private String buildTrackText(AudioItem item) {

        String trackText = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                trackText = title;
                // Brackets are added only when at least one of album, artist and year is present.
                // The first value present opens the list and the rest follow after commas.
                if (haveAlbum || haveArtist || haveYear) {
                    trackText += " (";
                    if (haveAlbum) {
                        trackText += album;
                        if (haveArtist) {
                            trackText += ", " + artist;
                        }
                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    } else if (haveArtist) {
                        trackText += artist;
                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    } else if (haveYear) {
                        trackText += year;
                    }
                    trackText += ")";
                }
                // For a remote item the uri follows after a space, e.g. "Song (Band, 1999)"
                // followed by the stream's uri.
                if (item.isRemote()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += item.uri;
                }
            } else {
                String audioUrl = item.uri;
                if (audioUrl != null && audioUrl.length() > 0) {
                    trackText = item.uri;
                }
            }
        }

        // The assembled text is placed into the listening_to format. An empty result stays empty,
        // so callers can substitute the app name.
        return trackText.length() > 0 ? getString(R.string.listening_to, trackText) : "";
    }

    /**
     * Second step of setting a ringtone, reached once system settings may be written. It records
     * the group and row, then needs WRITE_EXTERNAL_STORAGE. When the system advises an
     * explanation, it shows a rationale dialog first; otherwise it requests the permission
     * directly with the group as request code, and onRequestPermissionsResult continues from
     * there. When the permission is already held, the matching ringtone type is set at once.
     */
    private void requestRingtonePermission(final int type, final int item) {

        pendingPermissionGroup = type;
        pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The recorded group is the request code, so
                                // onRequestPermissionsResult can map 1, 2 and 3 back to ringtone,
                                // notification and alarm.
                                ActivityCompat.requestPermissions(Audio616563.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionGroup);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining, or any other button, abandons the request so a later
                                // result cannot act on a stale row.
                                pendingPermissionGroup = PERMISSION_GROUP_NONE;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = PERMISSION_GROUP_NONE;
                        pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }

        } else {
            // Permission has already been granted
            switch (type) {
                // Groups map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any
                // other group sets nothing.
                case 1:
                    setRingtoneOf(item, RingtoneManager.TYPE_RINGTONE);

                    break;
                case 2:
                    setRingtoneOf(item, RingtoneManager.TYPE_NOTIFICATION);

                    break;
                case 3:
                    setRingtoneOf(item, RingtoneManager.TYPE_ALARM);

                    break;
            }

            // Cleared here because no permission result will arrive on this path.
            pendingPermissionGroup = PERMISSION_GROUP_NONE;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file if it is no older than maxAge
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * handled by PlaylistManagerReceiver; the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.mivorio.dev894708.app1061107.Audio616563.PlaylistManager.action.LOAD",
                null, this, Audio616563_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", "Audio616563_playlist.json");
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows the current playlist, restores the saved scroll position and then carries out any
     * pending auto-play. It returns early when the list view has not been set up.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null)
            return;


        AudioListAdapter adapter;

        // The adapter is created on the first call only. Later calls hand the new playlist to the
        // existing adapter, so the RecyclerView keeps its adapter.
        if (recyclerView.getAdapter() == null) {
            adapter = new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio616563);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Row saved by savePlaylistPosition in the activity's own preferences file, or 0 when
            // nothing was saved.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (playlist != null && audioService != null) {

            // If current playing track in service is specified by the activity,
            // use that track rather than whatever was playing in the service
            if (autoPlayTrack >= 0) {

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {

                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else if (autoPlayPending) {

                Playlist servicePlaylist = audioService.getPlaylist();
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);

                // If player service is idle or if it's paused on a different playlist,
                // start playback

                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {

                    int index = 0;
                    playTrackAt(index);
                }
            } else {
                // Nothing is pending, so the method ends here without touching autoPlayPending.
                return;
            }

            // Reached after either branch, so a pending auto-play is consumed even when playback
            // was not started.
            autoPlayPending = false;
        }
    }

    /**
     * Reads the shuffle mode saved by setShuffleMode, defaulting to SEQUENTIAL. The fallback chain
     * below runs only when getPrefs yields null, because valueOf either returns a constant or
     * throws IllegalArgumentException for a stored name that matches none.
     */
    private ShuffleMode getShuffleModePref() {

        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String value = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(value);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first completely visible row, plus the playlist's player state and current index,
     * into the activity's own preferences. When no row is completely visible, the position is -1
     * and is stored as 0. commit writes synchronously, so the values are stored before onPause or
     * the refresh action continues.
     */
    private void savePlaylistPosition() {

        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {

                    editor.putInt("listIndex", index);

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
     * True only when the service and a playlist both exist and the service's playlist is the same
     * playlist as this activity's. Most of the playback UI and commands depend on this check.
     */
    private boolean isPlayingCurrentPlaylist() {

        boolean current = false;

        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            current = playlist.isSamePlaylist(servicePlaylist);
        }
        return current;
    }

    /**
     * From Android 6.0 on, writing system settings needs the user to grant it on a settings
     * screen. Before that the install-time permission suffices, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Named preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which holds the scroll position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev894708.app1061107.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Same scheme as getShuffleModePref, for the repeat mode saved by setRepeatMode, defaulting to
     * OFF. The fallback runs only when there is no preferences object.
     */
    private RepeatMode getRepeatModePref() {

        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(value);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Counts the device as a phone when the telephony service is missing or reports any phone type
     * other than PHONE_TYPE_NONE. The result gates the ringtone menu entry and the ringtone check
     * in setRingtoneOf.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public final void onItemClick(final int track) {
        // A negative position means no row, so nothing is played.
        if (track < 0)
            return;

        playTrackAt(track);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action as group id and the row as item id, matching the switch in
        // onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
        // index outside the playlist gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires isCellularPhone, so devices without calling do not
            // offer it.
            if (ringtoneEnabled && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Collapsed again by hideRefreshSpinner, which is called on the EXPANDED and ERROR_EXPANDING
     * broadcasts and in onStop.
     */
    private void showRefreshSpinner() {

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void hideRefreshSpinner() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Receives the playback service. It refreshes the control bar, starts the blink when the
     * service is paused on this playlist, and reconciles playlists. An empty service playlist
     * receives this activity's; a service already holding the same playlist gives its instance to
     * the activity and the adapter. Pending auto-play runs afterwards.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // The binder carries a reference to the service; the null checks that follow allow it
            // to yield null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == PlaybackState.Paused) {

                if (blinkHelper != null) {
                    blinkHelper.start();
                }
            }

            if (playlist != null && audioService != null) {

                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0) {

                    // Retry count and auto-resume are reset whenever the service is handed a
                    // playlist here, so earlier retries do not carry over.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                } else {

                    if (playlist.isSamePlaylist(servicePlaylist)) {

                        // The activity and adapter switch to the instance the service returned,
                        // rather than keeping their own object for the same playlist.
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike refreshPlaylistView, this path plays without checking whether the service
                // is busy.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators follow the stored preferences, not the service's own modes.
            updateShuffleIndicator(getShuffleModePref());
            updateRepeatIndicator(getRepeatModePref());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {

            // Selects the cache index file, loads the saved index if it is not yet present, then
            // runs a sync pass against the playlist.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadIfMissing("Audio616563_cache.dat");
            startCacheSync();

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropped together with the connection.
            cacheListener = null;
        }
    };

    private void setTitleText(String text) {

        // Stored before the view is touched, so saved state and the no_track comparisons see the
        // latest text even without a title view.
        statusText = text;

        // The view is looked up lazily. playTrackAt and onStop clear titleView, so the next call
        // finds it again.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause appears only when internal is true
     * and the service holds this playlist; a service playing another playlist leaves the play
     * button visible here.
     */
    private void updatePlayPauseButtons(boolean internal) {

        final boolean showPause;

        if (internal && isPlayingCurrentPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {

            final int visibility;

            if (showPause) {
                visibility = View.GONE;
            } else {
                visibility = View.VISIBLE;
            }
            playButton.setVisibility(visibility);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stops the blink and forces the label visible, because the blink may have stopped in its
     * invisible phase.
     */
    private void hideTitleBlink() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * OFF shows the repeat icon in the dimmed accent color. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the repeat icon, both in the normal color. Any other value gets the accent
     * tint and returns early. Nothing happens when the layout has no indicator.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        int tintColor;

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = accentColor;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeColors.getColorFromAttr(this, R.attr.colorPrimary));
                    tintColor = normalColor;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL resets the shuffle icon with the dimmed accent tint. SHUFFLE keeps the drawable
     * and uses the normal color, so a brighter icon means shuffle is on.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        int tintColor;

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = accentColor;
                    break;
                case SHUFFLE:
                    tintColor = normalColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and stores the mode
     * under REPEAT_MODE. onClick reads that value back to choose the next mode, so the preference
     * must be written for the toggle to advance. A null or empty message shows no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the activity's playlist, reshuffling it for SHUFFLE, then on the service's
     * playlist. SEQUENTIAL only changes the mode field here and reorders nothing. The choice is
     * stored under PLAYLIST_MODE for getShuffleModePref.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                // Reshuffle the service playlist unless it has the same order
                // as this activity's playlist
                if (playlist != null) {
                    // When both playlists already have the same order, e.g. they are one instance
                    // just shuffled above, a second shuffle is skipped, so the service and the
                    // list keep the same order.
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                }

                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Hands the newly loaded playlist to the service, keeping the track the service is on
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist, the new one is simply handed over. If the service holds a
        // playlist that does not match the activity's and is not the same playlist as the new one,
        // the method returns and the service keeps its own. Otherwise the service's current track
        // is located in the new playlist, and the service's state is copied before the hand-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when its item is the service's current item.
                    // Otherwise the current item is searched for in the new list, first as an item
                    // and then by uri. For example, an item moved from row 3 to row 5 gives 5, and
                    // a track found in neither way gives -1.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new playlist rejects leaves its current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist carries the service's playback state, which
                // savePlaylistPosition stores by name.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Checks in order that external storage is mounted, the row is valid, the item is not a live
     * stream, and, for the ringtone type, the device is a phone. Each failure ends with a long
     * toast. On success it starts SetRingtoneService with the item, the playlist folder and the
     * type; the result comes back as a broadcast to SetRingtoneReceiver. index may come from
     * pendingPermissionItem, and -1 ends in the could-not-get-item toast.
     */
    private void setRingtoneOf(int index, int type) {

        final String ringtoneTypeName;
        final int messageId;

        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            ringtoneTypeName = getRingtoneTypeName(type);
            messageId = R.string.unable_to_set_no_external_storage;
            String message = getString(messageId, ringtoneTypeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;

        if (playlist != null) {
            if (playlist.isValidIndex(index))
                audioItem = playlist.getItem(index);

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    ringtoneTypeName = getRingtoneTypeName(type);
                    messageId = R.string.unable_to_set_live_stream;
                    String message = getString(messageId, ringtoneTypeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // Do not allow setting ringtone if on WiFi
                if (!isCellularPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                    messageId = R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev894708.app1061107.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.mivorio.dev894708.app1061107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev894708.app1061107.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);

            } else {
                messageId = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
            }

        } else {
            messageId = R.string.error_no_playlist;
            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localized name for the three RingtoneManager types, used in the error toasts. Any other
     * value throws IllegalArgumentException; the callers here pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        final int typeId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeId);
    }

    /**
     * Marks the row current and reads its item through the adapter. With a connected service, it
     * hands over the playlist, clears retry and auto-resume, and sends the play action with
     * TRACK_INDEX. Without a service or an item nothing is played, though the playlist index has
     * already moved.
     */
    private void playTrackAt(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem audioItem = null;

        // recyclerView is set in onCreate, so this must only run after it.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            audioItem = adapter.getItem(position);

        if (audioItem != null) {

            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev894708.app1061107.extra.TRACK_INDEX", position);
                startService(intent);
                // Forces the title view to be looked up again on the next update.
                titleView = null;
                // When the service is not bound, the play intent also binds it; once bound, the
                // bar is refreshed directly.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // 50 is the request code of the write-settings screen opened by
        // requestWriteSettingsPermission. If writing is now allowed, the recorded request
        // continues at the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != PERMISSION_GROUP_NONE
                        && pendingPermissionItem != -1)
                    requestRingtonePermission(
                            pendingPermissionGroup, pendingPermissionItem);
            } else {
                pendingPermissionGroup = PERMISSION_GROUP_NONE;
                pendingPermissionItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        // Control bar buttons and indicators. Play hands over the playlist and starts its current
        // index, or 0 without a playlist. Pause and stop only send their actions and need a
        // connected service.
        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int track = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev894708.app1061107.extra.TRACK_INDEX", track);
                    intent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                // While the service plays this playlist, previous and next go to the service.
                // Otherwise only the playlist's cursor moves, and the list is redrawn to show the
                // new current row without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored preference, and
                // toasts the new state.
                ShuffleMode shuffleMode = getShuffleModePref();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(ShuffleMode.SEQUENTIAL, message);
                }
                break;
            case R.id.indicator_repeat:
                RepeatMode repeatMode = getRepeatModePref();
                String message;

                // Cycles the stored repeat mode from OFF to ONE_TRACK to ALL_TRACKS and back to
                // OFF, toasting the mode being entered.
                switch (repeatMode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, message);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receivers registered in onStart and unregistered in onStop go through this
        // in-process broadcast manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616563_activity_title);

        // Inflates the control bar in place of its stub. With NO_ID, the inflated view keeps the
        // id from its own layout, and the lookups that follow find controls inside it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControlsView = stub.inflate();
            if (musicControlsView == null) {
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }

        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        // The list must exist for refreshPlaylistView, playTrackAt and the receivers, which use it
        // without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        boolean retrievingTrackInfo = false;

        // Keys match onSaveInstanceState. A saved pendingItem means a track info look-up was
        // running, which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            retrievingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent incomingIntent = getIntent();
        if (incomingIntent != null) {
            // -1 when the intent names no track.
            autoPlayTrack = incomingIntent.getIntExtra("AutoPlayTrack", -1);
            incomingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its file; otherwise the
        // playlist is built at once from the resource arrays and shown. When the manager is busy,
        // its broadcast delivers the result instead.
        if (!Audio616563_PlaylistManager.isLoadingOrExpanding(this)) {

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio616563_track_types, R.array.Audio616563_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 24*60*60*1000 = 86,400,000 ms, one day. An age of 0 is passed while track info
                // is shown or being fetched.
                long maxAge = showingTrackInfo || retrievingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio616563/playlist_1061107_894708_616563";
                expander = expander.fromResources(this,
                        R.array.Audio616563_track_files,
                        R.array.Audio616563_track_titles,
                        R.array.Audio616563_track_descriptions,
                        R.array.Audio616563_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleModePref();
                expander.repeatMode = getRepeatModePref();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio616563_track_types, R.array.Audio616563_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio616563_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored in lastRotation.
            int rotation = display.getRotation();
            lastRotation = rotation;
        }
        // -1 asks applyThemeColors to take the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * DIALOG_TRACK_INFO builds the track info view and DIALOG_GETTING_TRACK_INFO the spinner shown
     * while info loads. Both track info exits clear showingTrackInfo so it is not reopened after
     * recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while a look-up runs stops the task, forgets the item and
                        // removes the dialog, so it is built anew next time.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the list position given in onCreateItemContextMenu, and the group id selects
        // the action. Ids of -1 are not track entries.
        int menuItemIndex = item.getItemId();
        AudioItem audioItem = null;

        if (menuItemIndex == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        Intent intent = null;
        String message = null;

        // Every handled group returns true, either directly or through the final return; only
        // unknown groups go to the superclass.
        switch (groupId) {
            case 1: // Ringtone
                // Ringtone, notification and alarm share a two-step flow. Without permission to
                // write system settings, the user is first sent to the settings screen and
                // onActivityResult resumes. Then requestRingtonePermission handles storage access
                // and sets the sound.
                if (ringtoneEnabled) {

                    if (canWriteSettings()) {
                        requestRingtonePermission(1, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                }
                return true;
            case 2: // Notification
                if (notificationEnabled) {

                    if (canWriteSettings()) {
                        requestRingtonePermission(2, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                }
                return true;
            case 3: // Alarm
                if (alarmEnabled) {

                    if (canWriteSettings()) {
                        requestRingtonePermission(3, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                }
                return true;
            case 4: // Share
                if (shareEnabled) {
                    int messageId = 0;
                    if (playlist != null) {
                        audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            // Shares the row's track text, or listening_to with the app name when
                            // the item yields no text, as plain text through ACTION_SEND. A
                            // missing item or playlist shows a toast instead.
                            String trackText = buildTrackText(audioItem);
                            if (trackText.length() > 0) {
                                message = trackText;
                            } else {
                                message = getString(R.string.listening_to, AppInfo.getName(this, appLabelId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);

                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6: // Track Info
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemIndex);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // The look-up itself starts in onPrepareDialog for
                        // DIALOG_GETTING_TRACK_INFO, which reads pendingItem.
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 11:  // Play Cached
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemIndex);

                    if (audioItem != null && audioItem.isDownloadable()) {

                        // A live stream leaves the switch, and the item is still reported as
                        // handled.
                        if (audioItem.type.isLiveStream()) {
                            // Can't cache a live stream
                            break;
                        }

                        // Distinct request codes keep the play and load PendingIntents from being
                        // merged with earlier ones of the same kind.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Context context = this;
                        // The PLAY intent names the track index and player type, the playlist id
                        // when there is a playlist, the manager's action prefix, and the title
                        // when it is non-empty. It also carries a LOAD PendingIntent for the
                        // playlist file, and the whole intent is wrapped for the cache service to
                        // fire after the download.
                        Intent playIntent = new Intent("com.mivorio.dev894708.app1061107.audio.action.PLAY",
                                null, context, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.TRACK_INDEX", menuItemIndex);
                        playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio616563_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio616563_PlaylistManager.createLoadIntent(this, "Audio616563_playlist.json");
                        int loadIntentCode = IdGenerator.next();
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, loadIntentCode,
                                loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, PendingIntent.FLAG_IMMUTABLE);

                        if (pendingIntent != null) {
                            // The list file is written first, so the LOAD that the PLAY carries finds it.
                            savePlaylist();
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the same uri and autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev894708.app1061107.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            case 12: // Download
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemIndex);

                    if (audioItem != null && audioItem.isDownloadable()) {

                        if (audioItem.type.isLiveStream()) {
                            // Can't download a live stream
                            break;
                        }

                        // Same two routes as Play Cached, but without autoplay.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev894708.app1061107.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    } else {
                        break;
                    }
                }

                return true;
            case 13: // Cancel Download
                // Needs a bound cache service; without one, the item is still reported as handled.
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    } else {
                        break;
                    }
                } else {
                    break;
                }

                return true;
            case 14:
            case 15:
                // Groups 14 and 15 both play the row.
                playTrackAt(menuItemIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause item (if it is this item)
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track; other rows are consumed without effect.
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist;
                    boolean equalPlaylists;
                    servicePlaylist = audioService.getPlaylist();
                    equalPlaylists = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(menuItemIndex);

                    if (equalPlaylists) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 17: // Stop item (if it is this item)
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist;
                    boolean equalPlaylists;
                    servicePlaylist = audioService.getPlaylist();
                    equalPlaylists = playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(menuItemIndex);

                    if (equalPlaylists) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
                break;
            case 18: // Remove from Cache (currently selected item)
                // Resets the row's saved progress to 0 in the cache service. For the current track
                // of the playing playlist, the service also seeks to 0, so playback and the stored
                // progress agree.
                if (audioService != null && playlist != null) {

                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean playingCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist)
                            && playlist.isCurrentIndex(menuItemIndex);

                    boolean changed = false;

                    if (playingCurrentPlaylist) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
                        }
                        changed = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(menuItemIndex), 0);
                        changed = true;
                    }

                    if (changed) {

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();

                        return true;
                    }
                }
                break;

            // Deletion goes to the bound cache service or, without it, through a DELETE intent
            // carrying the uri.
            case 19: // Delete Music from Device
                if (playlist != null) {
                    audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {

                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {

                            Intent cacheIntent = new Intent("com.mivorio.dev894708.app1061107.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI",
                                    audioItem.uri);
                            startService(cacheIntent);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem share = null;

        // When enabled, the share action is pinned to the toolbar with its icon; otherwise it is
        // removed.
        if (shareMenuEnabled) {
            share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshSpinner();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling with interruption keeps the look-up's onPostExecute from running after the
        // activity is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        boolean handled = true;
        String message = null;

        switch (item.getItemId()) {

            // The scroll position is saved before expandPlaylist rebuilds the list.
            case R.id.refresh:

                savePlaylistPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            case R.id.share:
                // Starts empty, so the length check below works whichever branch runs.
                message = "";
                // A service with a track wins even when it plays another playlist. Its now-playing
                // text, unless empty or no_track, goes into listening_to, and a remote item's uri
                // is appended. Otherwise the playlist's current row is used through
                // buildTrackText.
                if (audioService != null && audioService.hasTrack()) {
                    message = audioService.getNowPlayingText();
                    if (message != null && message.length() > 0
                            && !message.equals(getString(R.string.no_track))) {

                        message = getString(R.string.listening_to, message);
                    } else {
                        message = "";
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    message = buildTrackText(audioItem);
                }
                // Fallback: listening_to with the app name.
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getName(this, appLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // message is null on these paths, so no toast is shown; handled stays false, so the
            // superclass also receives the item.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, message);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, message);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one, the item goes to the superclass.
                if (playlist != null)
                    setRepeatMode(RepeatMode.OFF, message);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ALL_TRACKS, message);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(RepeatMode.ONE_TRACK, message);
                else
                    handled = false;
                break;

            case R.id.goto_current_track:
                // Scrolls the current track to the top of the list, but only when the service
                // holds this playlist and it has a current index.
                if (isPlayingCurrentPlaylist() && playlist.getCurrentIndex() != -1)
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                else
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }

        // An unhandled item returns the superclass's answer; every other item reports true.
        if (!handled) {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so returning to the screen or recreating it restores the scroll.
        savePlaylistPosition();
        configChangeRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Fills the track info dialog from the trackInfo fields. The title falls back to
        // track_has_no_title. Artist, album, year, stream info and description each show their
        // heading, divider and text only when non-empty, and hide all three otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {

                final TextView titleView;
                final View artistHeadingView;
                final View artistLineView;
                final TextView artistView;
                final View yearHeadingView;
                final View yearLineView;
                final TextView yearView;
                final View shoutcastHeadingView;
                final View shoutcastLineView;
                final TextView shoutcastView;
                final View albumHeadingView;
                final View albumLineView;
                final TextView albumView;
                final View descriptionHeadingView;
                final View descriptionLineView;
                final TextView descriptionView;

                titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String text;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }

                    titleView.setText(text);
                }

                artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                artistLineView = trackInfoView.findViewById(R.id.artist_line);
                artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                albumLineView = trackInfoView.findViewById(R.id.album_line);
                albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                yearLineView = trackInfoView.findViewById(R.id.year_line);
                yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new text has been laid out
                            // and the content height is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the look-up for the item chosen in the context menu. A live stream uses a
            // metadata task, unless its URL matches lastBadHtml, in which case empty info is shown
            // at once. Assets are read through a file descriptor and other items from their uri;
            // each task reports through a callback bound to this activity.
            final AudioItem audioItem = pendingItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String audioUrl = audioItem.uri;
                    final boolean isNewStatus = isNewStatus(audioUrl);
                    if (isNewStatus) {
                        pendingItem = audioItem;
                        ItemDownloadListener callback = new ItemDownloadListener(this, audioItem);
                        MetadataTask task = new PlaybackListener(callback);
                        pendingTask = task;
                        task.execute(new String[]{audioUrl});
                        return;
                    }
                    showTrackInfo(audioItem, ShoutcastInfo.empty());
                    return;
                } else {
                    pendingItem = audioItem;
                    Audio616563TrackInfoCallback callback = new Audio616563TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset()) {

                        // From assets

                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        pendingTask = assetTask;
                        try {

                            String assetName = audioItem.uri;
                            String folder = playlist.folder;
                            // The playlist folder prefixes the asset name, e.g. folder "music" and
                            // uri "a.mp3" give "music/a.mp3". An empty or null folder leaves the
                            // uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A failed open clears the look-up and posts a reset for the item,
                            // instead of leaving the progress dialog waiting.
                            e.printStackTrace();

                            pendingTask = null;
                            pendingItem = null;

                            if (handler != null) {
                                final Runnable runnable = new ResetRunnable(this, audioItem);
                                handler.post(runnable);
                            }
                        }
                    } else {
                        // From URL
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With no item to look up, an error runnable is posted.
                if (handler != null) {
                    handler.post(new TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio items matching the stored shuffle and repeat modes each time the menu
        // opens, so they reflect changes made with the indicator buttons.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Set radio button based on current shuffle setting
                ShuffleMode shuffleMode = getShuffleModePref();
                int itemId = shuffleMode == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // Set radio button based on current repeat setting
                RepeatMode repeatMode = getRepeatModePref();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }

                menuItem = subMenu.findItem(itemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {

        // Request codes 1, 2 and 3 are the groups from requestRingtonePermission, and the row
        // comes from pendingPermissionItem.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOf(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOf(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOf(pendingPermissionItem, RingtoneManager.TYPE_ALARM);

                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared after any result, granted or not, and also for other request codes.
        pendingPermissionGroup = PERMISSION_GROUP_NONE;
        pendingPermissionItem = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On return to the screen, an expandable playlist is refreshed according to the manager's
        // state. EXPANDED expands again, and SAVED loads the file if it is at most one day old;
        // other states leave the playlist as it is.
        if (playlistExpandable) {
            AdHelper.refresh();

            LoadState restoreState;

            restoreState = Audio616563_PlaylistManager.getStatus(this);

            if (restoreState == LoadState.EXPANDED) {
                expandPlaylist();

            } else if (restoreState == LoadState.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Publishes a base playlist built with the same settings as in onCreate, then asks the manager
     * to expand it from the four resource arrays and save the result to the playlist file. The
     * answer is a PLAYLIST_EXPANDED or ERROR broadcast, and both hide the spinner started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.mivorio.dev894708.app1061107.Audio616563.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio616563_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio616563/playlist_1061107_894708_616563";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModePref();
        expander.repeatMode = getRepeatModePref();
        expander.ownerClassName = this.getClass().getName();
        Playlist currentPlaylist = expander.build();
        // Set before startService, so the manager finds the base playlist.
        Audio616563_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616563_track_files);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616563_track_titles);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616563_track_descriptions);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616563_track_types);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", "Audio616563_playlist.json");
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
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
        // Marks that a configuration change is under way; onPause clears it.
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Keys pair with the reads in onCreate. pendingItem is stored only while a look-up runs.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's scroll offset is read only while the dialog shows; otherwise it is not
        // saved, and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        // BIND_AUTO_CREATE creates the service if needed; the START action and player type 0 ride
        // on the binding intent.
        if (!serviceBound && !serviceBinding) {
            // Bind to the playback service
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev894708.app1061107.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound too, so the cache actions reach it directly.
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, so a second onStart without
        // onStop does not register twice; onStop unregisters and clears them. The four receivers
        // cover service state, ringtone results, playlist manager results and the cache index
        // being loaded.
        if (audioServiceReceiver == null) {
            // Set up a filter to catch the broadcast events from Audio Service.
            IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1061107.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev894708.app1061107.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev894708.app1061107.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev894708.app1061107.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev894708.app1061107.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1061107.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev894708.app1061107.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1061107.Audio616563.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev894708.app1061107.Audio616563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev894708.app1061107.Audio616563.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev894708.app1061107.Audio616563.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev894708.app1061107.Audio616563.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1061107.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // The bar is refreshed at once from whatever service reference remains; onServiceConnected
        // refreshes it again when the binding completes.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Don't perform save operation if it is already running
        if (playlistExpandable && !Audio616563_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // A running sync pass is cancelled, so its loop stops before the next row.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if the connection had not completed yet.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            // Cleared, so the cache actions fall back to intents while unbound.
            audioCacheService = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Dropped, so the next updates look the views up again.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Publishes the playlist through the manager's static holder before the SAVE request, so the
     * manager saves this instance under the playlist file name.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev894708.app1061107.Audio616563.PlaylistManager.action.SAVE",
                null, this, Audio616563_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", "Audio616563_playlist.json");
        Audio616563_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Ends the look-up and shows the info dialog on the main thread. With stream info, the title
     * gains the stream's song title after a blank line. The stream text then lists status, current
     * and unique listeners, peak, maximum and bitrate, one per line. Artist, album and year are
     * blanked, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcastText = "";

                    // ShoutcastInfo.empty() marks missing info and is compared by identity.
                    if (info != null && info != ShoutcastInfo.empty()) {

                        String newLine = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        shoutcastText =
                                getString(
                                        info.status != 0 ? R.string.metadata_status_online
                                                : R.string.metadata_status_offline)
                                        + newLine
                                        + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                        + newLine
                                        + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                        + newLine
                                        + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                        + newLine
                                        + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Audio616563.this.showDialog(DIALOG_TRACK_INFO);

                    isNewStatus(item.uri);
                }
            };
            handler.post(runnable);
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
     * True only for a non-null URL that differs from lastBadHtml; e.g. while lastBadHtml is null,
     * any non-null URL counts as new.
     */
    private boolean isNewStatus(String url) {
        boolean isNewStatus;

        if (url != null) {
            isNewStatus = !url.equals(lastBadHtml);
        } else {
            isNewStatus = false;
        }

        return isNewStatus;
    }

    /**
     * Lower-cases the prefix, giving "audio_event".
     */
    private static String getEventName() {
        String eventName = "Audio".toLowerCase() + "_event";
        return eventName;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int windowColor, int bodyTextColor) {

        // -1 means there is no window color; otherwise the control bar takes the toolbar color.
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout playerControl = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControl != null)
                playerControl.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(bodyTextColor);
    }

    /**
     * With -1, the normal color is the contrast color of the toolbar theme; if the theme has no
     * toolbar style, the previous normal color, at first 0xDFFFFFFF, remains. The accent is the
     * normal color dimmed by that theme, or the normal color itself. Buttons, title and times take
     * the normal color and the indicators the accent, until the indicator updates tint them by
     * mode.
     */
    private void applyThemeColors(int bodyTextColor) {

        if (bodyTextColor == -1) {
            int toolbarThemeResId = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                Resources.Theme toolbarTheme = ThemeColors.loadTheme(this, toolbarThemeResId);
                bodyTextColor = ThemeColors.getContrastColor(toolbarTheme);
                normalColor = bodyTextColor;
            }
        } else {
            normalColor = bodyTextColor;
        }

        accentColor = normalColor;
        int toolbarThemeResId = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            Resources.Theme toolbarTheme = ThemeColors.loadTheme(this, toolbarThemeResId);
            accentColor = ThemeColors.getDimmedColor(toolbarTheme, normalColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    /**
     * First step of setting a ringtone when system settings may not be written. It records the
     * group and row, shows an explanation and, on OK, opens the system write-settings screen for
     * this package with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(final int type, final int item) {

        pendingPermissionGroup = type;
        pendingPermissionItem = item;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev894708.app1061107"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = PERMISSION_GROUP_NONE;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = PERMISSION_GROUP_NONE;
                pendingPermissionItem = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {

        // Create a simple dialog showing the permission rationale.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Set the dialog message and buttons
        AlertDialog permissionDialog
                = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        permissionDialog.show();
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0)
            return;

        if (toast == null) {

            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Background pass that matches cache records to playlist rows. It unpins records whose file is
     * gone, pins or resets DOWNLOADED records, and starts queued downloads when auto-download is
     * on. With a playback service it also mirrors the current track's playback state. It returns
     * whether anything changed, and onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set by startCacheSync before execute.
         */
        Audio616563 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean cachingEnabled = CacheSettings.isEnabled();

                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playingCurrentPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0;
                         trackIndex < trackCount && !isCancelled(); trackIndex++) {

                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null)
                            continue;

                        String fileName = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                        if (activity.audioCacheService.isTracked(fileName)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

                            // Cleanup any state changes for tracks no longer downloaded
                            if (cacheItem.pinned) {
                                // A file counts as available only when caching is enabled, the
                                // record names a file and that file exists at the service's path.
                                // For example, with caching disabled every pinned record is
                                // unpinned.
                                boolean cachedFileAvailable = cachingEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(
                                        fileName)).exists();

                                if (!cachedFileAvailable) {
                                    activity.audioCacheService.setPinned(fileName, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                // An unpinned DOWNLOADED record is pinned when its file is there,
                                // and reset to NONE otherwise; either way the list counts as
                                // changed.
                                boolean cachedFileAvailable = cachingEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(
                                        fileName)).exists();

                                if (cachedFileAvailable) {
                                    activity.audioCacheService.setPinned(fileName, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheState.NONE);
                                }

                                changed = true;
                            }
                            // Queued rows start downloading when auto-download is enabled, except
                            // for live streams and items that cannot be downloaded.
                            CacheState cacheState = cacheItem.state;

                            // Check cache state
                            if (autoDownloadEnabled && cacheState == CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(audioItem.uri);
                                }
                            } else if (cacheState == CacheState.PLAYING
                                    || cacheState == CacheState.STREAMING) {

                                // A playing or streaming mark on any row other than the current
                                // track of this playlist becomes STOPPED, so stale playback marks
                                // are cleared.
                                if (!playingCurrentPlaylist || !isCurrentTrack) {
                                    // Not current playlist
                                    // Not current track
                                    activity.audioCacheService.setItemStatus(fileName, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current row mirrors the service: playing while streaming gives
                        // STREAMING, playing from a file gives PLAYING, and paused gives PAUSED;
                        // other states leave the row as it is.
                        if (playingCurrentPlaylist && isCurrentTrack) {
                            // Check if cache item state matches service state
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fileName,
                                            CacheState.STREAMING);

                                    changed = true;
                                } else {
                                    activity.audioCacheService.setItemStatus(fileName,
                                            CacheState.PLAYING);

                                    changed = true;
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fileName,
                                        CacheState.PAUSED);

                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the pinned and DOWNLOADED cleanup runs.
                    int trackCount = activity.playlist.size();
                    for (int trackIndex = 0;
                         trackIndex < trackCount && !isCancelled(); trackIndex++) {

                        AudioItem audioItem = activity.playlist.getItem(trackIndex);
                        if (audioItem == null)
                            continue;

                        String fileName = audioItem.uri;

                        if (activity.audioCacheService.isTracked(fileName)) {

                            CacheItem cacheItem = activity.audioCacheService.getItem(fileName);

                            // Cleanup any state changes for tracks no longer downloaded
                            if (cacheItem.pinned) {
                                boolean cachedFileAvailable = cachingEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(
                                        fileName)).exists();

                                if (!cachedFileAvailable) {
                                    activity.audioCacheService.setPinned(fileName, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheState.DOWNLOADED) {

                                boolean cachedFileAvailable = cachingEnabled
                                        && activity.audioCacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getFilePath(
                                        fileName)).exists();

                                if (cachedFileAvailable) {
                                    activity.audioCacheService.setPinned(fileName, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fileName, CacheState.NONE);
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            Boolean booleanResult = new Boolean(changed);

            return booleanResult;
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // No redraw after cancellation, e.g. from onStop, or when nothing changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * When the service holds this playlist, the seek bar is enabled with the track duration as
     * maximum, and the title is filled if unset or showing no_track. Current and total times are
     * set, with -1 showing 0:00, and a one-second progress update is scheduled while playing.
     * Otherwise the bar resets to no track and the list is redrawn.
     */
    private void updatePlaybackUi() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    int position;

                    if (titleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {

                        setTitleText(audioService.getNowPlayingText());
                    }

                    position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format((position)));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    position = audioService.getDuration();
                    String text = "0:00";
                    if (position != -1) {
                        text = TimeFormat.format(position);
                    }
                    setTotalTimeText(text);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only while the service holds this playlist; the time
                // label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(value);
                            }
                            setCurrentTimeText(TimeFormat.format(value));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                hideTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Refreshes the seek bar and time each second, rescheduling itself only while the service
     * plays. onStop clears seekBar, so the chain stops at its next run.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }

            }
        }
    };

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClassNamesArray =
                getResources().getStringArray(R.array.activity_000_classes);
        return parentClassNamesArray;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = getString(R.string.Audio616563_activity_title);
        return activityTitle;
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes update the
     * buttons, blink, seek bar and title, then redraw the list so row states follow.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.mivorio.dev894708.app1061107.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.STATE");
                intent.getIntExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw.
                PlaybackState state = PlaybackState.valueOf(stateText);

                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        hideTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        hideTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        hideTitleBlink();
                        // If title text was set to something other than No Track, reset it
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {

                            setTitleText("");
                        }

                        break;
                    default:

                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev894708.app1061107.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // Defaults to 0 when the extra is absent.
                    int position = intent.getIntExtra("com.mivorio.dev894708.app1061107.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format((position)));
                }
            } else if ("com.mivorio.dev894708.app1061107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A text that arrives while the service is stopped
                // clears the title instead, unless the title already reads no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {

                    nowPlayingText = getString(R.string.no_track);
                }
                // If stopped and the status text is something other than No Track, clear it
                else if (audioService != null
                        && audioService.getState() == PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {

                    nowPlayingText = "";
                }

                setTitleText(nowPlayingText);
            } else if ("com.mivorio.dev894708.app1061107.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev894708.app1061107.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev894708.app1061107.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev894708.app1061107.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED adopt the manager's current
     * playlist with the stored modes, sync it into the service and redraw. NOT_LOADED falls back
     * to expanding from resources. Among the error statuses, only ERROR_EXPANDING has an effect,
     * hiding the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev894708.app1061107.Audio616563.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, so it tells whether the service had
                // no playlist or had the previous one.
                boolean playingOnService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode currentRepeatMode = getRepeatModePref();
                ShuffleMode currentShuffleMode = getShuffleModePref();
                Playlist currentPlaylist = Audio616563_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());
                    // The loaded playlist is handed back to the manager for saving.
                    savePlaylist();
                    // A service that had no playlist, or had the one being replaced, receives the
                    // new one even when syncServicePlaylist returned early.
                    if (playingOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == PlaybackState.Paused) {

                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }

            } else if ("com.mivorio.dev894708.app1061107.Audio616563.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                expandPlaylist();

            } else if ("com.mivorio.dev894708.app1061107.Audio616563.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingOnService = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                RepeatMode currentRepeatMode = getRepeatModePref();
                ShuffleMode currentShuffleMode = getShuffleModePref();
                Playlist currentPlaylist = Audio616563_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleModePref());
                    updateRepeatIndicator(getRepeatModePref());

                    if (playingOnService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Hidden whether or not a playlist arrived.
                hideRefreshSpinner();

            } else if ("com.mivorio.dev894708.app1061107.Audio616563.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do

            } else if ("com.mivorio.dev894708.app1061107.Audio616563.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // An unknown status name makes valueOf throw.
                    LoadState status = LoadState.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:

                            hideRefreshSpinner();

                            break;
                        case ERROR_LOADING:

                            break;
                        case ERROR_SAVING:

                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the cache index's LOADED broadcast.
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
        cacheSyncTask = new CacheSyncTask();
        // Set before execute, since doInBackground reads the activity's fields through it.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

}
