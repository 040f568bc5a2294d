/*
 * Shows a playlist of audio tracks in a RecyclerView and drives playback through a bound
 * AudioService, with a bound AudioCacheService for downloads and cached copies. The playlist is
 * either built at once from resource arrays or loaded and expanded by Audio616564_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver; player events reach
 * AudioServiceReceiver and update the seek bar, time labels, title and play/pause buttons. onStart
 * binds both services and registers four receivers, and onStop cancels the cache sync, unbinds and
 * unregisters them, so broadcast-driven updates happen only between those two calls. Shuffle and
 * repeat modes persist in a named preferences file and the list position in the activity's own
 * preferences. Row context menus set ringtones after a write-settings and storage permission
 * chain, share text, manage downloads and open a track info dialog filled by background metadata
 * tasks.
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own listener three times over: control buttons call onClick, and
 * refreshAdapter passes this as both the row click and the row context-menu listener of
 * AudioListAdapter.
 */
public class Audio616564 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Preferences file for the shuffle and repeat modes. The list scroll position and player state
     * go to getPreferences(MODE_PRIVATE) instead, which is a separate activity-private file.
     */
    private static final String PREFS_NAME = "com.mivorio.dev894708.app1061107.AudioActivity";

    /**
     * Both keys hold an enum constant's name; getRepeatMode and getShuffleMode parse them with
     * valueOf, so a stored string that names no constant throws instead of falling back.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Keys of the instance-state bundle; onSaveInstanceState writes each of them and onCreate
     * reads them back, so a key renamed on one side only silently loses that value on recreation.
     */
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String STILL_GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD_TRACK_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_TRACK_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String SCROLL_Y_KEY = "TrackInfoScrollY";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_ACTION_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";

    /**
     * Registered in onStart for five player actions and unregistered in onStop; runs on the main
     * thread, so it may touch views directly.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Also returns when the service is not bound yet, because isPlayingPlaylist needs
            // audioService; events about another screen's playlist thus never change this screen.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev894708.app1061107.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.STATE");
                intent.getIntExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);

                // The state extra must name a PlaybackState constant: a missing extra makes
                // valueOf throw NullPointerException and an unknown name IllegalArgumentException.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // A new track is being prepared: the title comes from the service, the pause
                    // button shows, any blinking stops and progress returns to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped event after a restart looks
                        // the view up again before resetting it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);

                        stopTitleBlink();

                        // The title is blanked unless it already reads no_track, which is left as
                        // it is; the NOW_PLAYING_TEXT_CHANGED branch below follows the same rule.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }

                        break;

                    case Playing:
                        // refreshPlaybackUi re-reads duration and position from the service and
                        // posts progressUpdater, which then ticks once a second while playback
                        // lasts.
                        refreshPlaybackUi();

                        updatePlayButtons(true);
                        stopTitleBlink();

                        break;

                    case Paused:
                        // While paused the blinker makes the current-time label flash; the next
                        // Preparing, Stopped or Playing event ends it through stopTitleBlink.
                        updatePlayButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;

                    default:
                        break;
                }

                // Every handled state change redraws all rows, including the default case that
                // changes nothing else.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev894708.app1061107.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra becomes seek-bar progress and, through TimeFormat, the
                // current-time label; a missing extra reads as 0.
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.mivorio.dev894708.app1061107.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTimeText(TimeFormat.format(newPosition));
                }
            } else if ("com.mivorio.dev894708.app1061107.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.NOW_PLAYING_TEXT");

                // Empty or missing text falls back to no_track. With the player stopped and a
                // title other than no_track on screen, the text is blanked instead, matching the
                // Stopped case.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                // Only ERROR reaches the branch below; its message replaces the title when the
                // extra is present, and is otherwise ignored.
                setTrackTitleText(text);
            } else if (!"com.mivorio.dev894708.app1061107.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev894708.app1061107.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions and unregistered in
     * onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.mivorio.dev894708.app1061107.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev894708.app1061107.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Registered in onStart only for the cache service's LOADED action.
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
        // The field holds the task that onStop cancels; owner gives the task the activity whose
        // playlist and services it reads.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.owner = this;
        // execute runs doInBackground on a worker thread and onPostExecute back on the main
        // thread.
        cacheSyncTask.execute();
    }

    /**
     * Handles the playlist manager's results: loaded, not loaded, saved, expanded and error. Each
     * branch that accepts a playlist reads it from the manager's static current-playlist slot, not
     * from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, because isSamePlaylist compares against the old
                // instance. It is true only when the service is bound and holds either no playlist
                // or this one, so a foreign playlist in the service is never replaced from here.
                boolean restartPlayer = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    restartPlayer = false;
                }
                // The modes come from preferences before the loaded playlist is taken, so the
                // user's current choices override whatever modes the file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio616564_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // applyPlaylist lines the current index up with the service's track,
                    // refreshAdapter binds the rows and handles any pending auto-play, and the
                    // icons are redrawn for the modes just applied.
                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Written back at once, so the file on disk carries the modes set two lines
                    // above.
                    savePlaylistFile();

                    // restartPlayer can only be true with audioService bound, so the dereference
                    // below needs no further check.
                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // A paused player on this playlist gets the flashing time label, as the Paused
                    // broadcast would give it.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() ==
                            AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Has to be expanded
                expandPlaylist();
            } else if ("com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same restart rule as the loaded branch. No save follows here because
                // expandPlaylist asks the manager to save after expanding.
                boolean restartPlayer = true;
                if (audioService == null || (audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    restartPlayer = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio616564_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (restartPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner started by expandPlaylist stops whether or not a playlist arrived.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a LoadState constant or valueOf throws. Only a failed
                // expand stops the spinner; other errors leave the UI as it is.
                String statusString = intent.getStringExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    LoadState status = LoadState.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache states of the playlist items in line with the player and the cached files
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every read of playlist, services and settings goes
         * through it on the worker thread.
         */
        Audio616564 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Tracks whether any cache status or pin changed; only then does onPostExecute redraw
            // the list.
            boolean changed = false;

            if (owner.playlist != null && owner.cacheService != null) {
                // Both settings are read once per run, so a setting changed mid-run takes effect
                // on the next sync.
                boolean cachingEnabled = CacheSettings.isEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    // Only when this screen's playlist is the service's does the service's current
                    // item mean a row of this list.
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // For another playlist the item is AudioItem.empty(), and isCurrentTrack is
                    // also combined with isCurrentPlaylist below, so no row here counts as the
                    // current one.
                    AudioItem currentItem = isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    int count = owner.playlist.size();

                    for (int i = 0; i < count; i++) {
                        // Checked per row so that onStop's cancel(true) ends the loop early; rows
                        // already changed keep their new status.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String src = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);

                            // Untracked URIs skip the cache reconciliation, yet the current-track
                            // status below is still set for them because that block sits outside
                            // this check.
                            if (owner.cacheService.isTracked(src)) {
                                CacheItem cacheItem = owner.cacheService.getItem(src);

                                // A pinned item stays pinned only while caching is on and its file
                                // exists; otherwise it is unpinned and counts as a change.
                                if (cacheItem.pinned) {
                                    if (!(cachingEnabled && owner.isCachedFileAvailable(src))) {
                                        owner.cacheService.setPinned(src, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && owner.isCachedFileAvailable(src)) {
                                        owner.cacheService.setPinned(src, true);
                                    } else {
                                        owner.cacheService.setItemStatus(src, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Queued rows start downloading only with auto-download on, and
                                // only when the item is downloadable and not a live stream.
                                if (autoDownloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylist || !isCurrentTrack) {
                                        owner.cacheService.setItemStatus(src, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current row gets STREAMING or PLAYING while playing,
                            // PAUSED while paused; a stopped player leaves its status untouched.
                            if (isCurrentPlaylist && isCurrentTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(src, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(src, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(src, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no player bound there is no current track, so only the pinned and
                    // downloaded reconciliation runs, and nothing is queued or stopped.
                    int count = owner.playlist.size();

                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(i);

                        if (item != null) {
                            String src = item.uri;

                            if (owner.cacheService.isTracked(src)) {
                                CacheItem cacheItem = owner.cacheService.getItem(src);

                                // The continue statements skip changed = true for rows that needed
                                // no update.
                                if (cacheItem.pinned) {
                                    if (cachingEnabled && owner.isCachedFileAvailable(src)) {
                                        continue;
                                    }

                                    owner.cacheService.setPinned(src, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cachingEnabled && owner.isCachedFileAvailable(src)) {
                                        owner.cacheService.setPinned(src, true);
                                    } else {
                                        owner.cacheService.setItemStatus(src, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            // The raw AsyncTask type makes the result an Object, so the flag is boxed here and
            // cast back in onPostExecute.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // A cancelled task leaves the list alone, so a sync stopped by onStop never redraws
            // rows.
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * The last text given to setTrackTitleText, kept even while the view is missing; other methods
     * compare it with no_track and onSaveInstanceState stores it.
     */
    private String statusText;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * This screen's playlist; onServiceConnected swaps in the service's own instance when both
     * describe the same playlist, and manager broadcasts replace it after loading or expanding.
     */
    private Playlist playlist;

    /**
     * Set in onServiceConnected and cleared in onDestroy; every use checks it for null because
     * binding finishes asynchronously.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop, so onStop unbinds even when the connection has
     * not been delivered yet.
     */
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService cacheService;
    /**
     * Taken from bindService's return value in onStart, so it turns true as soon as binding is
     * requested, before cacheService arrives.
     */
    private boolean cacheBound;

    private AudioCacheListener cacheStatusListener;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * The sync task onStop cancels; startCacheSync overwrites it on each start.
     */
    private CacheSyncTask cacheSyncTask;

    private ImageButton playButton;
    private ImageButton pauseButton;

    private boolean autoPlayPending;

    /**
     * Track index from the AutoPlayTrack extra, -1 for none; consumed by refreshAdapter or
     * onServiceConnected, whichever first runs with both playlist and service present.
     */
    private int autoPlayTrack = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView trackTitleView;

    private static boolean enabledByDefault = true;

    /**
     * Shared by all instances; isParentReachable delegates to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * The stored preference wins, with OFF when the key is missing, so the fallbacks below run
     * only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(KEY_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL when nothing is
     * stored.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(KEY_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0 so
            // refreshAdapter scrolls to the top.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            // getPreferences(MODE_PRIVATE) is the activity-private file, separate from the
            // PREFS_NAME file that holds the modes.
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously before onPause returns.
                    editor.commit();
                }
            }
        }
    }

    // Hands the playlist to the service, keeping the track that the service is already on
    private void applyPlaylist(Playlist playlist) {
        // Both callers pass the playlist field, so the parameter and this.playlist are the same
        // object in every shown call.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // A service playlist that matches needs no index fix. One that is a different
                // playlist altogether makes the method return without handing this one over, so a
                // foreign playlist in the service is never replaced here.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }

                    // Same playlist in another state: the service's index is kept if it still
                    // points at the service's current item, otherwise the item is searched in the
                    // new list, first as an item and then by URL.
                    int trackIndex = servicePlaylist.getCurrentIndex();

                    // Example: the service index is 3 but item 3 is not its current item; indexOf
                    // finds that item at 5, so 5 becomes the new playlist's index.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if (playingTrack != null) {
                            trackIndex = playlist.indexOf(playingTrack);
                            if (trackIndex == -1) {
                                trackIndex = playlist.indexOfUrl(playingTrack.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    // A track not found (-1) leaves the new playlist's own index as it was.
                    if (playlist.isValidIndex(trackIndex)) {
                        playlist.setCurrentIndex(trackIndex);
                    }
                }

                // The new playlist inherits the service's playback state whenever the service held
                // any playlist.
                playlist.playerState = audioService.getState();
            }

            // retryCount goes back to 0 whenever a playlist is handed to the service, here and at
            // every other setPlaylist call in this class.
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
        }
    }

    /**
     * True only with a bound service whose playlist isSamePlaylist of this screen's; most UI
     * updates are gated on it.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Evaluates to "audio_event": "Audio" lowercased plus the suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The manager reads the playlist from its static slot rather than from the intent, so the slot
     * is set before the SAVE starts; the file name matches the ones load and expand use.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.action.SAVE", null,
                this, Audio616564_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", "Audio616564_playlist.json");

        Audio616564_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The argument goes out as the MAX_AGE extra; callers pass 86400000 ms, which is 24 hours, or
     * 0. The outcome arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long minRefreshIntervalMillis) {
        Intent intent = new Intent("com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.action.LOAD", null,
                this, Audio616564_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", "Audio616564_playlist.json");
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.MAX_AGE_MILLISECS", minRefreshIntervalMillis);

        startService(intent);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save the result;
     * the spinner shown at the end stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio616564_PlaylistManager.class);

        // Unlike onCreate this builder gets no fromResources call; the items come from the
        // resource ids in the intent, and the built playlist supplies path, source, modes and
        // owner.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio616564/playlist_1061107_894708_616564";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Playlist expanderPlaylist = expander.build();

        // The manager picks the playlist up from its static slot, so it is set before
        // startService.
        Audio616564_PlaylistManager.setCurrentPlaylist(expanderPlaylist);

        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILES_RES_ID", R.array.Audio616564_track_files);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio616564_track_titles);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio616564_track_descriptions);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio616564_track_types);
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", "Audio616564_playlist.json");
        // With this flag the manager saves after expanding, which is why the expanded branch of
        // the receiver does not save.
        intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * The first call creates the adapter with this activity as its three listeners; later calls
     * only give the existing adapter the new playlist, so rows keep their adapter.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio616564));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the row savePlaylistState stored, or row 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without both playlist and service, any auto-play request stays pending for
        // onServiceConnected.
        if (playlist != null && audioService != null) {
            boolean autoPlay = false;

            // The requested track plays only if the player is stopped, or paused on another
            // playlist; either way the request is consumed, so a busy player on this playlist is
            // not interrupted.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    // Direct start up of a track
                    // Play the track now if the player is completely stopped or if it
                    // is paused and has a different playlist playing
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

                autoPlay = true;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    // Play the track now if the player is completely stopped or if it
                    // is paused and has a different playlist playing
                    playTrack(0);
                }

                autoPlay = true;
            }

            if (autoPlay) {
                autoPlayPending = false;
            }
        }
    }

    private void refreshPlaybackUi() {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek-bar range is the track duration, so positions from the service map
                    // directly onto progress.
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service's title is used only when no title is shown yet or it reads
                    // no_track, so a title already on screen stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // Read again for the total label; -1 shows as 0:00.
                    duration = audioService.getDuration();

                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    // Posted once here; progressUpdater reposts itself each second while playing
                    // and stops when playback stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Reattached on each refresh. Only user drags seek the player, and only while it
                // plays this playlist; the time label follows the drag in any case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Drags also update the label when another playlist is playing, without
                        // seeking that playlist.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }

                });

                updatePlayButtons(audioService.isPlaying());
            } else {
                // Not this playlist's playback: controls are disabled and zeroed, the title reads
                // no_track, blinking stops and all rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitleText(getString(R.string.no_track));

                stopTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause is visible; for example, isPlaying true while the service
     * plays another playlist still shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (!playing) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null or empty key (a track's URI) counts as missing without touching the file system. The
     * cache service must be bound to resolve its file's path.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * -1 until onCreate replaces it with AppInfo.getLabelId(this).
     */
    int appLabelId = -1;

    /**
     * Used until applyColorTheme replaces it; it stays only when that method finds no toolbar
     * theme and gets no swatch colour.
     */
    private int accentColor = -536870913;

    private int dimColor = -536870913;

    /**
     * Connection to the player. On connect it refreshes the UI, reconciles playlists with the
     * service and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            // The binder carries the service through serviceRef; get() supplies the instance this
            // activity then calls directly.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist adopts this one, with auto-resume off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Same playlist: this screen switches to the service's instance so both share
                    // one index and state, and the adapter is pointed at it. A different non-empty
                    // playlist is left in the service.
                    boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);

                    if (isSamePlaylist) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Unlike refreshAdapter this plays without checking the player's state, then
                // clears both auto-play requests.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service; once connected, the index is loaded if absent and a sync
     * starts on whatever the service already holds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;

            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadIfMissing("Audio616564_cache.dat");
            // Runs at once; the LOADED broadcast starts a second sync when the index finishes
            // loading.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // The listener is dropped with the connection.
            cacheBound = false;
            cacheStatusListener = null;
        }
    };

    /**
     * This flag and the track info fields below are filled by showTrackInfo, shown by
     * onPrepareDialog and carried across recreation through the instance-state keys.
     */
    boolean showingTrackInfo;

    int trackInfoScrollY;

    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * True when Playlist.isExpandable says the resource arrays need expanding; the playlist then
     * comes from the manager, is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Builds the text used for sharing. For example, title "Song", album "Live", no artist and
     * year "1999" give "Song (Live, 1999)". A remote item then gets a space and its source
     * appended. With no title the source alone is used; the result is wrapped in the listening_to
     * string, and with neither it is empty, so the callers fall back to the app's name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String track = item.title;

            if (track != null && track.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only the parts present go inside the brackets; for example, artist "A" and year
                // "2001" with no album give "Song (A, 2001)".
                if (hasAlbum || hasArtist || hasYear) {
                    String details = track + " (";

                    if (hasAlbum) {
                        details += album;

                        if (hasArtist) {
                            details += ", " + artist;
                        }

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    track = details + ")";
                }

                // A remote item gets its URI appended after a space; a local one keeps the bare
                // title.
                if (item.isRemote()) {
                    text = (track.length() > 0 ? track + " " : track) + item.uri;
                } else {
                    text = track;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Group ids tell onContextItemSelected which action was chosen: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share. Each item's id is the row position. An invalid
     * position gets no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a row with an item; the other entries are added
                // for any valid position.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // Telephony services required for setting the ringtone
                if (hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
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
     * Negative positions are ignored; any other position starts playback through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; PHONE_TYPE_NONE marks a device
        // without a phone radio.
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share actionListener and are told apart by the which argument; cancelling
        // the dialog calls cancelListener instead.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, actionListener).setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Remember the action and row across the rationale dialog, the system permission request and
     * the settings screen; -1 means none, and each path resets both when it ends.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Granted: the sound is set at once. Otherwise the system request follows, after an
     * explanation dialog when the platform asks for one; the answer arrives in
     * onRequestPermissionsResult, which reads pendingTrackIndex.
     */
    private void requestStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog's OK starts the system request with pendingRequestCode;
            // Cancel or dismissing it drops the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio616564.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), actionListener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Each request code maps to its RingtoneManager type; for example
            // REQUEST_NOTIFICATION_PERMISSION sets the notification sound for trackIndex.
            switch (requestCode) {
                case REQUEST_RINGTONE_PERMISSION:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION_PERMISSION:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM_PERMISSION:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Before API 23 (M) system-settings write access comes with installation, so only newer
     * releases ask.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Shows a confirmation, then opens the system write-settings screen for this package; the
     * return lands in onActivityResult under REQUEST_WRITE_SETTINGS, which continues with the
     * storage step.
     */
    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener actionListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev894708.app1061107"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), actionListener,
                cancelListener);
    }

    /**
     * These flags gate the context-menu entries and their handlers; shareMenuEnabled gates the
     * share item of the options menu.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Request codes 1 to 3 also select the sound type when permission results come back; 50 marks
     * the return from the write-settings screen.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Dispatches context menu choices. The item id is the row position set by onCreateItemContextMenu,
     * and -1 means no position, so the item goes to the superclass. Groups 1–4 come from
     * onCreateItemContextMenu, group 6 opens track info, groups 11–19 are handled in the nested switch,
     * and anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Is this a context menu item?
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();

            // Group 6, track info, is handled in the else branch at the end of this block.
            if (groupId != 6) {
                Intent intent = null;

                outer:
                switch (groupId) {
                    case 1:
                        // Write-settings access is checked first and storage permission second;
                        // true is returned even when only a dialog or request was started.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_RINGTONE_PERMISSION, position);
                            } else {
                                requestWriteSettings(REQUEST_RINGTONE_PERMISSION, position);
                            }
                            return true;
                        }
                        break;

                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, position);
                            } else {
                                requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, position);
                            }
                            return true;
                        }
                        break;

                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(REQUEST_ALARM_PERMISSION, position);
                            } else {
                                requestWriteSettings(REQUEST_ALARM_PERMISSION, position);
                            }
                            return true;
                        }
                        break;

                    case 4:
                        // The share text is built from the row's metadata; an empty result falls
                        // back to the app name.
                        if (shareEnabled) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    String trackTitle = buildNowPlayingText(audioItem);
                                    if (trackTitle.length() == 0) {
                                        trackTitle = getString(R.string.listening_to, AppInfo.getName(this, appLabelId));
                                    }

                                    intent = new Intent(Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }

                            // intent stays null when the item or playlist is missing; the break
                            // then leaves the outer switch and the method still returns true.
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;

                    default:
                        // Groups 11 to 19 are handled here; a plain break leaves only this inner
                        // switch and reaches the analytics calls below, while break outer skips
                        // them.
                        switch (groupId) {
                            case 11: {
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Group 11 downloads the row and plays it afterwards. The
                                        // request code comes from IdGenerator, so each
                                        // PendingIntent is distinct and does not replace an
                                        // earlier one.
                                        int requestCode = IdGenerator.next();

                                        Playlist currentPlaylist = playlist;
                                        String title = audioItem.title;

                                        // The play intent names the track, playlist id, manager
                                        // prefix and title, and carries a pending LOAD intent for
                                        // the saved playlist file.
                                        Intent playIntent = new Intent("com.mivorio.dev894708.app1061107.audio.action.PLAY", null,
                                                this, AudioService.class);
                                        playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);

                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }

                                        playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio616564_PlaylistManager.getActionPrefix());

                                        // The title extra is added only when the item has a
                                        // non-empty title.
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.TITLE", title);
                                        }

                                        Intent loadIntent = Audio616564_PlaylistManager.createLoadIntent(this, "Audio616564_playlist.json");
                                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                                        playIntent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                                        // FLAG_IMMUTABLE keeps the receiver of the PendingIntent
                                        // from altering its extras; a null result leads to the
                                        // toast below.
                                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                        if (autoPlayIntent != null) {
                                            // The list file is written first, so the LOAD that the PLAY carries finds it.
                                            savePlaylistFile();
                                            if (cacheService != null) {
                                                cacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                                // With the cache service bound it is called
                                                // directly; otherwise the same request goes out as a
                                                // DOWNLOAD intent to the service.
                                                break;
                                            }

                                            intent = new Intent("com.mivorio.dev894708.app1061107.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);

                                            intent.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY", true);
                                            intent.putExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                            startService(intent);
                                            break;
                                        }

                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                                .show();
                                        return true;
                                    }
                                }
                                break outer;
                            }

                            case 12: {
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        // Group 12 downloads without playing, through the bound
                                        // service when available, otherwise through a DOWNLOAD
                                        // intent with AUTOPLAY false.
                                        if (cacheService != null) {
                                            cacheService.startDownload(audioItem.uri);
                                            return true;
                                        }

                                        intent = new Intent("com.mivorio.dev894708.app1061107.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);

                                        intent.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev894708.app1061107.extra.AUTOPLAY", false);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break outer;
                            }

                            case 13: {
                                // Group 13 cancels a download only through the bound cache
                                // service; unbound, nothing happens.
                                if (playlist != null && cacheService != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        cacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break outer;
                            }

                            // Groups 14 and 15 both play the row and reach the analytics calls.
                            case 14:
                            case 15:
                                playTrack(position);
                                break;

                            // Pause applies only when this row is the service's current track of
                            // this playlist; auto-resume is turned off first.
                            case 16:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break outer;

                            case 17:
                                if (audioService != null && playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.retryCount = 0;
                                    audioService.setAutoResume(false);
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break outer;

                            // Group 18 restarts a row: the current track seeks to 0 and its stored
                            // progress is reset; any other row only has its stored progress reset,
                            // and only with the cache bound.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    boolean restart = false;

                                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.retryCount = 0;
                                        audioService.setAutoResume(false);

                                        audioService.seekTo(0);

                                        if (cacheService != null) {
                                            cacheService.setProgress(playlist.getItemUri(position), 0);
                                        }

                                        restart = true;
                                    } else if (cacheService != null) {
                                        cacheService.setProgress(playlist.getItemUri(position), 0);
                                        restart = true;
                                    }

                                    if (restart) {
                                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break outer;

                            // Group 19 deletes the cached copy, directly or through a DELETE
                            // intent when the service is not bound.
                            case 19: {
                                if (playlist != null) {
                                    AudioItem audioItem = playlist.getItem(position);
                                    if (audioItem != null) {
                                        if (cacheService != null) {
                                            cacheService.deleteCached(audioItem.uri);
                                            return true;
                                        }

                                        intent = new Intent("com.mivorio.dev894708.app1061107.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev894708.app1061107.extra.FROM_URI", audioItem.uri);
                                        startService(intent);
                                        return true;
                                    }
                                }
                                break outer;
                            }

                            // Groups this class does not know go to the superclass.
                            default:
                                return super.onContextItemSelected(item);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // onPrepareDialog of the progress dialog reads pendingTrack and starts the
                    // metadata look-up.
                    pendingTrack = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();

            // Play hands the playlist to the service and plays its current index; with no playlist
            // the index sent is 0.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev894708.app1061107.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);

                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // With the player on this playlist, prev and next go to the service; otherwise
                // only the playlist's index moves and the rows are redrawn, without starting
                // playback.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with its own
                // toast.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }

            }
        }
    }

    /**
     * The view is looked up lazily because playTrack and onStop clear trackTitleView; the text is
     * stored even when no view is found.
     */
    private void setTrackTitleText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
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

    private boolean blinkVisible = false;

    /**
     * Each run flips the current-time label between visible and invisible; with no label found yet
     * it does nothing.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops only once the label is known and always leaves it visible.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so posted runnables run there
     * and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                // SHUFFLE keeps the current drawable and only switches to the accent tint; every
                // other mode resets the icon and dims it.
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain repeat icon dimmed, ONE_TRACK the repeat-one icon,
     * ALL_TRACKS the plain icon; both active modes end up in the accent tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeColors.getColorFromAttr(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is set on both the local and the service playlist and persisted, so the preference
     * and the two lists agree.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service list is reshuffled only when its order differs from the local one;
                // when it is the same instance, as after onServiceConnected, the single shuffle
                // above already applies.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The mode goes to the service, the local playlist, the icon and the preference; menu choices
     * pass a null message and so show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * refreshInProgress means a spinner was wanted before the refresh menu item existed;
     * onCreateOptionsMenu shows it then. Both flags survive recreation.
     */
    private boolean refreshInProgress;
    /**
     * True for expandable playlists; decides whether the options menu keeps its refresh item.
     */
    private boolean needRefresh;

    private Toast toast = null;

    /**
     * One Toast is created and reused, so successive messages replace each other in the same
     * toast.
     */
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
     * The row whose info is being fetched; parcelled into the saved state so the look-up can start
     * again after recreation.
     */
    AudioItem pendingTrack;

    /**
     * The running metadata look-up; cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    MetadataTask metadataTask;

    /**
     * volatile so writes on a worker thread are seen by the main thread; saved with the instance
     * state.
     */
    volatile String lastBadHtml;

    private View trackInfoView;

    /**
     * A live stream's look-up runs only for a URI that differs from lastBadHtml; a null URI never
     * counts as new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * May be called from a worker thread, so the dialog work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String description;

                    // An identity check against the shared empty instance, so only real Shoutcast
                    // data produces the listener lines. getSongTitle() must not return null
                    // here.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        String streamTitle = info.getSongTitle();

                        // With a stream title the dialog title becomes the item title, a blank
                        // line, then the stream title, e.g. "Radio", empty line, "Song".
                        if (streamTitle.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + streamTitle;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        int status = info.status;
                        int currentListeners = info.currentListeners;
                        int uniqueListeners = info.uniqueListeners;
                        int bitrate = info.bitrate;
                        int maxListenerCount = info.maxListeners;
                        int peakListenerCount = info.peakListeners;

                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate.
                        description = getString(status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, currentListeners, uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, peakListenerCount) + lineSeparator +
                                getString(R.string.metadata_max_listeners, maxListenerCount) + lineSeparator +
                                getString(R.string.metadata_bitrate, bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        description = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those rows for track info built this way.
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The track info dialog is on its way: the look-up has ended.
     */
    void clearTrackInfo() {
        metadataTask = null;
    }

    /**
     * No track waits for its track info any more.
     */
    void refreshTrackInfoState() {
        pendingTrack = null;
    }

    /**
     * The track info dialog opens at its top.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void onDestroy() {
        // A look-up still running is cancelled so it does not report into a destroyed activity.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position is saved on every pause, so refreshAdapter can scroll back to it.
        savePlaylistState();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists follow the manager's stored status: EXPANDED expands again,
        // SAVED reloads with a 24-hour maximum age.
        if (playlistExpandable) {
            AdHelper.refresh();

            LoadState status = Audio616564_PlaylistManager.readStatus(this);

            if (status == LoadState.EXPANDED) {
                expandPlaylist();
            } else if (status == LoadState.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped when the manager is already writing the file.
        if (playlistExpandable && !Audio616564_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // Cancelled before the cache service is unbound, since the task reads cacheService.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested covers a bind whose connection has not arrived yet.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cached views are dropped so the next use looks them up again.
        trackTitleView = null;

        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio616564_activity_title);

        // The control strip is inflated from its stub; with NO_ID the inflated view keeps the ids
        // its layout gives it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated view keeps the id from its own layout.
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list has a fixed size and a vertical LinearLayoutManager, which savePlaylistState
        // queries for the visible row.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is computed once per instance.
        if (appLabelId == -1) {
            appLabelId = AppInfo.getLabelId(this);
        }

        // True when a track info dialog was open or still loading
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_TRACK_HTML_KEY);

            // A saved pending track means a look-up was still running, so restoring counts as
            // showing track info.
            pendingTrack = savedInstanceState.getParcelable(STILL_GETTING_TRACK_INFO_KEY);
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TRACK_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(SCROLL_Y_KEY, 0);

            // The saved title is shown again at once, before any service event arrives.
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_ACTION_KEY);
            needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        } else {
            restoringTrackInfo = false;
        }

        // AutoPlayTrack names a row to play once the playlist and service are ready; -1 means
        // none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is still loading, as after recreation, no new request starts; the
        // result arrives through the receiver registered in onStart.
        if (!Audio616564_PlaylistManager.isLoading(this)) {
            if (playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio616564_track_types, R.array.Audio616564_track_files)) {
                needRefresh = true;
                // Example: a fresh start passes 86400000 ms, while a recreation with track info
                // open or loading passes 0.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expanding is built straight from the four resource
                // arrays and bound at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio616564/playlist_1061107_894708_616564";
                expander = expander.fromResources(this,
                        R.array.Audio616564_track_files,
                        R.array.Audio616564_track_titles,
                        R.array.Audio616564_track_descriptions,
                        R.array.Audio616564_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();

                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Set only on a fresh start; after recreation both flags come from the saved
                // state.
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio616564_track_types, R.array.Audio616564_track_files);
            }

            // An expansion already under way shows the spinner again.
            if (Audio616564_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyColorTheme to take its colours from the toolbar theme.
        applyColorTheme(-1);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Playback mode is read from preferences on every start.
        streamMode = PodcastPreferences.getPlaybackMode(this);

        // The START intent binds with BIND_AUTO_CREATE, so the service is created if needed;
        // bindRequested keeps a second bind from being requested while the first is pending.
        if (!serviceBound) {
            if (!bindRequested) {
                bindRequested = true;
                Intent intent = new Intent("com.mivorio.dev894708.app1061107.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.mivorio.dev894708.app1061107.extra.PLAYER_TYPE", 0);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // The cache service is bound too, so the cache actions reach it directly.
        if (!cacheBound) {
            // bindService's return value becomes cacheBound, so a failed bind is tried again on
            // the next start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop nulls them, so every
        // start registers exactly one of each.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1061107.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev894708.app1061107.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev894708.app1061107.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev894708.app1061107.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev894708.app1061107.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1061107.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev894708.app1061107.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev894708.app1061107.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        // The UI is brought up to date from the service even before new broadcasts arrive.
        refreshPlaybackUi();
    }

    /**
     * Ids for showDialog and onCreateDialog: the track info dialog and the progress dialog shown
     * while info is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so the dialog is not
                                // restored after the next recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the look-up and removes the dialog,
                        // so a later showDialog creates it anew and onPrepareDialog starts a new
                        // look-up.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every show, so the dialog always reflects the current trackInfo fields.
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows track_has_no_title.
                    String trackTitle = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        trackTitle = trackInfoTitle;
                    }

                    titleText.setText(trackTitle);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each optional field shows its heading, divider and text only when non-empty; an
                // empty value hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);

                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description has been laid
                        // out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Live streams query the stream itself; other tracks read their tags, from an asset
            // descriptor or from the URI.
            final AudioItem track = pendingTrack;

            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A live URI already in lastBadHtml skips the look-up and shows the basic info
                    // without stream data.
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;

                        PlaybackListener streamTask = new PlaybackListener(new Audio616564ItemListener(this, track));
                        metadataTask = streamTask;
                        streamTask.execute(new String[] { track.uri });
                        return;
                    }

                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }

                pendingTrack = track;

                // Files fill the track info fields from their tags.
                TrackInfoListener fileCallback = new Audio616564TrackInfoListener(this, track);

                // Assets are opened from the playlist folder; example: folder "music" and URI
                // "a.mp3" give "music/a.mp3", while an empty folder uses the URI alone.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileCallback);
                    metadataTask = assetTask;

                    try {
                        String src = track.uri;
                        String assetFolder = playlist.folder;
                        String path;

                        if (assetFolder != null && !"".equals(assetFolder)) {
                            path = assetFolder + "/" + src;
                        } else {
                            path = src;
                        }

                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        metadataTask = null;
                        pendingTrack = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(track, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Anything else is read from its URI by StreamInfoTask.
                StreamInfoTask fileTask = new StreamInfoTask(fileCallback);
                metadataTask = fileTask;
                fileTask.execute(new String[] { track.uri });
                return;
            }

            // With no pending track, as after a restore without one, the progress dialog is
            // removed again and a toast says so.
            if (handler != null) {
                handler.post(new Audio616564ToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Sharing on, the share item is pinned to the action bar with its icon; sharing off, it is
        // removed.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested earlier
        // is shown now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // The superclass's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private MenuItem refreshItem;

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track:
                // Scrolls to the current row only while the service plays this playlist.
                if (isPlayingPlaylist() && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // The position is saved first, so refreshAdapter returns to it once the expanded
                // playlist arrives.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
                String nowPlayingText = "";

                // With a track in the service its now-playing text is used, followed by the URI
                // for remote items.
                if (audioService != null && audioService.hasTrack()) {
                    String trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0 &&
                            !trackName.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackName);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }

                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getName(this, appLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void showRefreshProgress() {
        boolean pending;

        // With the menu item present the spinner shows at once; otherwise the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }

        refreshInProgress = pending;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshInProgress = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes each time the
        // menu opens.
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);

        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        modeItem = menu.findItem(R.id.repeat_mode);

        if (modeItem != null) {
            SubMenu subMenu = modeItem.getSubMenu();

            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int subMenuItemId = R.id.repeat_mode_off;

                switch (mode) {
                    case ONE_TRACK:
                        subMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        subMenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(subMenuItemId);

                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        // The track comes from pendingTrackIndex, not from the result; only the first grant result
        // is checked.
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_NOTIFICATION_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_ALARM_PERMISSION:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending action is cleared after every result, granted or not.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // After the settings screen, a granted write permission continues to the storage step for
        // the remembered row; a refusal drops it.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingTrack is stored only while a look-up is pending.
        if (pendingTrack != null) {
            outState.putParcelable(STILL_GETTING_TRACK_INFO_KEY, pendingTrack);
        }

        outState.putString(LAST_BAD_TRACK_HTML_KEY, lastBadHtml);

        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);

        // The scroll offset is read from the dialog while it is showing; otherwise the last stored
        // value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(SCROLL_Y_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TRACK_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(START_PROGRESS_ACTION_KEY, refreshInProgress);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent screens come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int customColor, int themeColor) {
        // -1 means no custom colour; otherwise it tints the control strip and is remembered in
        // toolbarColor.
        if (customColor != -1) {
            toolbarColor = customColor;

            LinearLayout controlStrip = (LinearLayout) findViewById(R.id.music_controls);

            if (controlStrip != null) {
                controlStrip.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(themeColor);
    }

    private void applyColorTheme(int swatchColor) {
        // A swatch of -1 takes the accent from the toolbar theme's contrast colour; any other
        // value is the accent itself.
        if (swatchColor == -1) {
            int toolbarThemeResourceId = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResourceId != 0) {
                this.accentColor = ThemeColors.getContrastColor(ThemeColors.loadTheme(this, toolbarThemeResourceId));
            }
        } else {
            this.accentColor = swatchColor;
        }

        // dimColor starts equal to the accent and is darkened only when a toolbar theme exists.
        this.dimColor = this.accentColor;

        int toolbarThemeResourceId = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResourceId != 0) {
            this.dimColor = ThemeColors.getDimmedColor(ThemeColors.loadTheme(this, toolbarThemeResourceId), this.accentColor);
        }

        // Play, pause, prev, next and the title and time labels take the accent; shuffle and
        // repeat take the dimmed colour until their icons are updated.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) {
            icon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            icon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio616564_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set before the adapter lookup, so rows and service see the same current
            // track; it changes even when no playback starts.
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item is read through the adapter; with no adapter, item or service nothing is
        // started.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev894708.app1061107.extra.TRACK_INDEX", index);
            startService(intent);

            trackTitleView = null;

            // Unbound, the play intent itself is used to bind, and onServiceConnected refreshes
            // the UI; bound, the refresh happens now.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Samples the player once a second and reposts itself only while it plays; refreshPlaybackUi
     * starts it again.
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

    private void setRingtoneOrSound(int index, int soundType) {
        String extStorageState = Environment.getExternalStorageState();

        // External storage must be mounted, the row valid and not a live stream; ringtones also
        // need telephony, while notification and alarm sounds do not.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams cannot be used as a ringtone or sound
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the sound
                        // type; its results come back as local broadcasts.
                        if (hasTelephony() || (soundType != RingtoneManager.TYPE_RINGTONE)) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev894708.app1061107.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev894708.app1061107.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev894708.app1061107.SetRingtoneService.RINGTONE_TYPE", soundType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int stringId = 0;

        // Only the three RingtoneManager types have names; any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(stringId);
    }

    /**
     * Replaced in onStart from PodcastPreferences.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;

    private int toolbarColor;

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" argument.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // The layout holds the list, the control stub and the ad container this class looks up in
        // onCreate.
        setContentView(R.layout.audio_main);
    }
}
