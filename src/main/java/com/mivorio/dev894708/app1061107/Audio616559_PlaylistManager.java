/*
 * Loads, expands and saves a playlist on an IntentService worker thread, keeps the result in a
 * static current playlist, and reports each outcome as a local broadcast. onHandleIntent
 * dispatches on the action. Load reads a saved file through a PlaylistLoader and checks its age.
 * Expand builds a new playlist from the current one plus four string-array resources through a
 * PlaylistExpander. Save writes the current playlist. Each step stores a LoadState both in a field
 * and in private SharedPreferences, so the static isLoading-style helpers can query progress from
 * elsewhere, while cancel intents are caught in onStartCommand on the main thread and flag the
 * volatile fields the worker checks.
 */
package com.mivorio.dev894708.app1061107;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio616559_PlaylistManager extends IntentService {

    /**
     * Each request action selects one branch of onHandleIntent, except CANCEL, which
     * onStartCommand acts on before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.action.CANCEL";
    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them; every outcome broadcast adds CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.broadcast.ERROR";
    private static final String EXTRA_FILENAME = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Carries a LoadState name, so receivers can turn it back with LoadState.valueOf.
     */
    private static final String EXTRA_STATUS = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.STATUS";

    /**
     * setStatus writes the status name under this file and key, and readStatus reads it back.
     */
    private static final String STATE_PREFERENCES_NAME = "com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager";
    private static final String STATE_PREFERENCE_STATUS = "STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Default used only when a load intent has no max-age extra: 24 * 60 * 60 * 1000 = 86400000
     * ms.
     */
    private static final long MAX_PLAYLIST_AGE_MILLISECS = 86400000; // 1 day

    /**
     * Each request replaces these, so cancel and onDestroy reach only the most recent loader or
     * expander; they are volatile because the main thread reads them while the worker thread
     * assigns them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static, so the playlist outlives a single service instance and the static accessors can
     * reach it without one.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent; no shown code clears it, so it stays true for the rest of this
     * instance's life.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last stored status, used to fill EXTRA_STATUS in outgoing broadcasts.
     */
    private volatile LoadState status = LoadState.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Audio616559_PlaylistManager() {
        // The name given to super names the worker thread that runs onHandleIntent.
        super("Audio616559_PlaylistManager");
    }

    static Intent buildLoadIntent(Context context, String filename) {
        // Names this class directly, so only this service can receive the intent.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio616559_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 accepts a saved playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is missing, fails, is cancelled or is too old, with the matching
     * status already stored. For example, with maxAgeMillis 86400000 and a saved timestamp 25
     * hours back, the age is 90000000, which is over the limit, so the status becomes STALE. A
     * timestamp in the future gives a negative age, which counts as stale too, and a maxAgeMillis
     * of 0 skips the age check.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field before loading starts, so a cancel arriving on the main thread can
        // mark this loader cancelled mid-load.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before load, so the time spent loading does not count toward the
                // playlist's age.
                long currentTime = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // When the loader was cancelled, neither branch runs, so the status stays LOADING
                // and null is returned; onHandleIntent then records the cancellation.
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long ageMillis = currentTime - playlistLoader.timestamp;
                    if (maxAgeMillis > 0L) {
                        if (ageMillis < 0L || ageMillis > maxAgeMillis) {
                            setStatus(LoadState.STALE);
                            return playlist;
                        }
                    }
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(LoadState.FRESH);

                    // AudioService hears of the new playlist here, before onHandleIntent makes it
                    // current and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                } else if (playlistLoader.isFailed()) {
                    setStatus(LoadState.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadState.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored. A stored string that is not a LoadState
     * name makes valueOf throw IllegalArgumentException.
     */
    static LoadState readStatus(ContextWrapper context) {
        LoadState status = LoadState.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(STATE_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATE_PREFERENCE_STATUS)) {
            final String statusString = prefs.getString(STATE_PREFERENCE_STATUS,
                    LoadState.UNKNOWN.name());
            status = LoadState.valueOf(statusString);
        }
        return status;
    }

    /**
     * Shared start of the action and broadcast strings, so a receiver can match them by prefix;
     * the extra keys use a different prefix and do not match.
     */
    public static String getActionPrefix() {
        final String ACTION_PREFIX = "com.mivorio.dev894708.app1061107.Audio616559.PlaylistManager.";
        return ACTION_PREFIX;
    }

    /**
     * Plain static write with no locking; within this class it is called from the worker thread
     * after a load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING; broadcastError
     * then omits the filename extra when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)){
            setStatus(LoadState.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(LoadState.SAVING);
        // Wraps the playlist in a fresh loader held in the field, so onDestroy or a cancel can
        // still find it while it saves.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader != null) {
            try {
                playlistLoader.save(this, filename);
                setStatus(LoadState.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadState.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field and the preference are updated together; commit writes synchronously, so a
     * readStatus from another component sees the new state once this returns.
     */
    private void setStatus(LoadState newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(STATE_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATE_PREFERENCE_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so callers set the error status first; null filename or
     * playlist id leave those extras out.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status rather than the field, so the answer reflects the last recorded
     * state even when no service instance is running.
     */
    static boolean isExpanding(ContextWrapper context) {
        LoadState status = readStatus(context);
        if (status == LoadState.EXPANDING) {
            return true;
        }
        return false;
    }

    /**
     * Counts EXPANDING as loading as well as LOADING itself.
     */
    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        LoadState status = readStatus(context);
        if (status == LoadState.LOADING || status == LoadState.EXPANDING) {
            loading = true;
        }
        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean savingOrExpanding = false;
        LoadState status = readStatus(context);
        if (status == LoadState.SAVING || status == LoadState.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any broadcast; onCreate runs before the first intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING a running loader is left alone, so an in-progress save is not
        // marked cancelled.
        if (status != LoadState.SAVING && playlistLoader != null &&
                (playlistLoader.isLoading() ||
                 playlistLoader.isSaving())) {
            playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (playlistExpander != null &&
                (playlistExpander.isRunning() ||
                 playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a rejected request briefly
                // shows LOADING before ERROR_LOADING replaces it.
                setStatus(LoadState.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        MAX_PLAYLIST_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadState.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Checked after the load whatever it returned; an expander left cancelled by an
                // earlier expand request also makes this load count as cancelled.
                if (cancelled || 
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(LoadState.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {

                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // The stored status (STALE, NOT_FOUND or ERROR_LOADING) goes with the
                    // broadcast so receivers can tell why no playlist came back.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(LoadState.EXPANDING);
                Playlist playlist = null;
                // Read once into a local, so the source stays fixed even if the static field is
                // replaced during the expansion.
                final Playlist source = currentPlaylist;
                if (source != null) {
                    final String sourcePlaylistId = source.id;
                    // A missing extra leaves 0, which is not a valid resource id, so the
                    // getStringArray call below throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename turns saving off; a null filename passes this test,
                    // and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if(source != null){
                        Resources res = getResources();
                        if(res != null){
                            playlistExpander = new Playlist.PlaylistExpander(source.id,
                                    source.title);
                            if(playlistExpander != null){
                                String files[] = res.getStringArray(filesResId);
                                String titles[] = res.getStringArray(titlesResId);
                                String descriptions[] = res.getStringArray(descriptionsResId);
                                String trackTypes[] = res.getStringArray(trackTypesResId);
                                // The expander is built from id and title only, so the remaining
                                // display fields are copied from the source.
                                playlistExpander.folder = source.folder;
                                playlistExpander.prefix = source.prefix;
                                playlistExpander.extension = source.extension;
                                playlistExpander.filter = source.filter;
                                playlist = playlistExpander.expand(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand wins over a built result: the status becomes
                    // CANCELLED_EXPANDING and the new playlist is dropped.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(LoadState.EXPANDED);
                        // AudioService is passed the source playlist, before the expanded one
                        // replaces it as current.
                        AudioService.onPlaylistExpanded(source);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if(saveAfterExpanding){
                            // Saving moves the status on from EXPANDED to SAVING, then to SAVED or
                            // ERROR_SAVING, and sends its own broadcast.
                            savePlaylist(playlist, filename);
                        }
                    }
                    else{
                        setStatus(LoadState.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else{
                    // With no current playlist there is nothing to expand; the error broadcast
                    // carries neither filename nor playlist id.
                    setStatus(LoadState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadState.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which cancels any expander still running or
                // pending; the cancel intent is still passed to super and later reaches
                // onHandleIntent, where it does nothing.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
