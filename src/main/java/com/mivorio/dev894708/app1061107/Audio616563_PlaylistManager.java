/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the step by the intent's action. Each step records a LoadState in the volatile status
 * field and also in shared preferences under "STATUS", so other components can poll it through the
 * static getStatus helpers. Results go out as local broadcasts on the BROADCAST_ constants. A
 * loaded or expanded playlist is kept in the static currentPlaylist, which the expand and save
 * actions read, so they need a prior load or a call to setCurrentPlaylist. Cancel intents are
 * caught in onStartCommand on the main thread and set flags that onHandleIntent checks after
 * loading or expanding.
 */
package com.mivorio.dev894708.app1061107;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev894708.app1061107.Playlist.PlaylistExpander;
import com.mivorio.dev894708.app1061107.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio616563_PlaylistManager extends IntentService  {

    /**
     * Holds the last status written by setStatus; broadcastError and the not-loaded broadcast
     * report this field, while other components read the persisted copy.
     */
    private volatile LoadState status = LoadState.UNKNOWN;

    /**
     * Static, so within the process the playlist outlives one service instance, and a later intent
     * handled by a new instance still sees it.
     */
    private static Playlist currentPlaylist;
    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing resets it, so once set, every later load or expand on this instance ends as
     * cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Loader and expander are kept in fields so that onStartCommand and onDestroy can cancel work
     * in progress from another thread.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor is required because of IntentService)
     */
    public Audio616563_PlaylistManager() {
        // The name is used for the worker thread that runs onHandleIntent.
        super("Audio616563_PlaylistManager");
    }

    static final String PREFS_NAME = "com.mivorio.dev894708.app1061107.Audio616563.PlaylistManager";
    /**
     * Actions and broadcasts share the getActionPrefix namespace, which is PREFS_NAME followed by
     * a dot; the extras use their own literal prefix.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

    static final String EXTRA_FILENAME = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.STATUS";
    /**
     * Zero or a negative value turns off the age check in loadPlaylist; when the extra is absent
     * onHandleIntent uses one day.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Resource ids of the string arrays the expand action reads; each one is read as 0 when its
     * extra is absent.
     */
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String BROADCAST_PREFIX = getActionPrefix() + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; // error encountered

    /**
     * Creates an intent to load a playlist.
     *
     * @param context
     * @param filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent for this service, so startService queues it for onHandleIntent on the
        // worker thread.
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio616563_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so a load from this intent accepts the
        // saved file whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Gets the status of the Playlist Manager
     *
     * @param context
     * @return LoadState
     */
    static LoadState getStatus(ContextWrapper context) {
        LoadState defaultStatus = LoadState.UNKNOWN;

        // Reads the value persisted by setStatus and falls back to UNKNOWN when nothing has been
        // stored yet, for example before the first intent is handled.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // The stored string must be the name of a LoadState constant, because valueOf
            // throws for any other value.
            return LoadState.valueOf(settings.getString("STATUS", LoadState.UNKNOWN.name()));
        }

        return defaultStatus;
    }

    /**
     * Reads the header through PlaylistLoader.load, compares the timestamp it reports with
     * maxAgeMilliSecs, and only then reads the playlist body; it returns null for a stale,
     * missing, failed or cancelled load, and the status it sets says which.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {

        Playlist playlist = null;

        // Stored in the field before loading starts, so a cancel arriving on the main thread can
        // mark this loader cancelled.
        loader = new PlaylistLoader();
        if (loader != null) {

            try {
                // now is taken before the load, so the age is measured from the start of the
                // request.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled header read returns null without changing the status,
                // which stays LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {

                    long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 (one day) and a timestamp 90000000 ms before
                    // now, age 90000000 is greater than 86400000, so the status is STALE and the
                    // body is not read. A timestamp after now gives a negative age, which is also
                    // STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(LoadState.STALE);
                    } else {
                        // An IOException from readPlaylist goes to the catch below, so FRESH is
                        // set only after the body has been read.
                        playlist = loader.readPlaylist(this);

                        setStatus(LoadState.FRESH);

                        AudioService.onPlaylistLoaded(playlist);
                    }

                } else if (loader.isFailed()) {
                    setStatus(LoadState.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so its catch must come first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(LoadState.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadState.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Static, so the static final action and broadcast fields can call it while the class
     * initializes.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev894708.app1061107.Audio616563.PlaylistManager.";
    }

    /**
     * Writes the playlist to filename through a new PlaylistLoader. A null playlist or a null or
     * empty filename skips the write, and that case or an IOException ends in ERROR_SAVING and an
     * error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {

        boolean error = false;

        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {

            setStatus(LoadState.SAVING);
            loader = new PlaylistLoader(playlist);
            if (loader != null) {

                try {
                    loader.save(this, filename);
                    // setStatus uses commit, which writes synchronously, so SAVED is already
                    // persisted before the broadcast is sent.
                    setStatus(LoadState.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(intent);

                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }

        if (error) {
            setStatus(LoadState.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Sets the Current Playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        // Lets callers supply the playlist that the expand and save actions work on without
        // loading a file.
        currentPlaylist = playlist;
    }

    /**
     * Sets the status of the Playlist Manager in the share preferences for
     * retrieval by other activities. Also sets the status variable.
     *
     * @param status
     */
    private void setStatus(LoadState status) {


        // The field is set first because broadcastError reports it. Every caller runs on the
        // worker thread, so the blocking commit does not hold up the main thread.
        this.status = status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME,
                MODE_PRIVATE);

        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name so receivers can tell which step failed;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlist_id) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlist_id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status rather than the field, so they work from any component
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper ctxt) {
        LoadState status = getStatus(ctxt);
        return status == LoadState.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxt) {
        LoadState status = getStatus(ctxt);
        return status == LoadState.LOADING || status == LoadState.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxt) {
        LoadState status = getStatus(ctxt);
        return status == LoadState.SAVING || status == LoadState.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created in onCreate, which runs before onStartCommand and onHandleIntent, so both can
        // use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the current process and cleans up resources.
     */
    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left untouched; otherwise a loader still
        // loading or saving is marked CANCELLED, and a pending or running expander is cancelled.
        if (status != LoadState.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = PlaylistLoader.State.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            // The service has now been created and the onCreate() method has
            // been executed
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is set before the filename check, so pollers see the request even if it
                // fails right away.
                setStatus(LoadState.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename ends the load with ERROR_LOADING before any file
                // access.
                if (filename == null || "".equals(filename)) {
                    setStatus(LoadState.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // loadPlaylist does not look at this flag, so a cancel from onStartCommand is only
                // honoured here, after the load has returned.
                if (cancelled) {
                    setStatus(LoadState.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The loader's own state also records a cancellation, set by onStartCommand or
                // onDestroy.
                if (loader != null && loader.isCancelled()) {
                    setStatus(LoadState.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (expander != null && expander.isCancelled()) {
                    setStatus(LoadState.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent intent_response = new Intent();
                            intent_response
                                    .setAction(
                                            BROADCAST_PLAYLIST_LOADED);
                            intent_response.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // Published as the static current playlist before the broadcast, so
                            // receivers that call getCurrentPlaylist get the new one.
                            currentPlaylist = playlist;

                            intent_response.putExtra(EXTRA_FILENAME, filename);
                            intent_response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(
                                    intent_response);
                        }
                    } else {
                        Intent intent_response = new Intent();
                        intent_response
                                .setAction(
                                        BROADCAST_PLAYLIST_NOT_LOADED);
                        intent_response.addCategory(
                                Intent.CATEGORY_DEFAULT);

                        // The status says why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
                        intent_response.putExtra(EXTRA_STATUS, status.name());
                        intent_response.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(
                                intent_response);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expands the current playlist from four string array resources named in the
                // extras; with no current playlist it ends at once with ERROR_EXPANDING.
                setStatus(LoadState.EXPANDING);

                Playlist playlist = null;
                String playlist_id = null;

                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist_id = currentPlaylist.id;
                    Resources res = null;
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);



                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test, so saving can be requested with no
                    // name; savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                    }

                    // Checked before any resource is read, so a cancel that has already arrived
                    // skips the expansion entirely.
                    if (cancelled) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding, so onStartCommand or onDestroy
                            // can cancel it while it runs.
                            expander = new PlaylistExpander(
                                    currentPlaylist.id,
                                    currentPlaylist.title);
                            if (expander != null) {

                                String[] titles = res
                                        .getStringArray(titlesResId);
                                String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                String[] files = res
                                        .getStringArray(filesResId);
                                String[] trackTypes = res
                                        .getStringArray(trackTypesResId);

                                // Folder, prefix, extension and filter are carried over from the
                                // current playlist to the expander before expand runs.
                                expander.folder = currentPlaylist.folder;
                                expander.prefix = currentPlaylist.prefix;
                                expander.extension = currentPlaylist.extension;

                                expander.filter = currentPlaylist.filter;

                                // expand takes the arrays in the order files, titles,
                                // descriptions, track types, which differs from the order they are
                                // read above.
                                playlist = expander.expand(files,
                                        titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes precedence: its result is dropped even if a
                    // playlist was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadState.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if (playlist != null) {
                        setStatus(LoadState.EXPANDED);

                        // The local currentPlaylist shadows the static field, so this passes the
                        // playlist as it was before expanding; the static field is set to the
                        // expanded one below, hence the class-qualified name there.
                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (playlist != null) {
                            Intent intent_response = new Intent();
                            intent_response
                                    .setAction(
                                            BROADCAST_PLAYLIST_EXPANDED);
                            intent_response.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            Audio616563_PlaylistManager.currentPlaylist = playlist;

                            intent_response.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(
                                    intent_response);
                        }

                        // The save runs after the expanded broadcast, so its SAVED or ERROR_SAVING
                        // status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(LoadState.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    }
                } else {
                    setStatus(LoadState.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Saves whatever getCurrentPlaylist holds; if nothing was loaded, expanded or set,
                // savePlaylist reports ERROR_SAVING.
                setStatus(LoadState.SAVING);

                final Playlist playlist = getCurrentPlaylist();

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect at once
        // instead of waiting behind the work it should stop; the intent is still passed on and
        // then ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = PlaylistLoader.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels a loader or expander that is
            // still running.
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
