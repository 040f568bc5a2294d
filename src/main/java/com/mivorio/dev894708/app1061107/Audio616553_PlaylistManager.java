/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action to
 * loadPlaylist, the inline expand branch or savePlaylist. Each path records its progress through
 * setStatus, which writes both the volatile field and a private preference, so the static helpers
 * can read progress from other components. The static sharedPlaylist carries a loaded playlist
 * into later expand and save requests, so those need a prior load or a call to setSharedPlaylist.
 * Cancel requests are seen in onStartCommand on the main thread, which sets flags and cancels the
 * loader and expander that the worker thread checks.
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

public class Audio616553_PlaylistManager extends IntentService
{
  /**
   * The status is stored under this key as the LoadState constant's name, which getStatus turns
   * back with valueOf.
   */
  private final static String PREFERENCES_NAME = "com.mivorio.dev894708.app1061107.Audio616553.PlaylistManager";
  private final static String STATUS_PREF = "STATUS";
  private final static String ACTION_PREFIX =
          "com.mivorio.dev894708.app1061107.Audio616553.PlaylistManager.";
  /**
   * Extra keys use their own prefix, distinct from the action prefix, so senders must build extras
   * from these constants.
   */
  private final static String EXTRA_PREFIX =
          "com.mivorio.dev894708.app1061107.PlaylistManager.";
  private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile LoadState status = LoadState.UNKNOWN;
  /**
   * Only ever set to true, in onStartCommand, so once a cancel arrives every later request handled
   * by this service instance is treated as cancelled.
   */
  private volatile boolean cancelled;
  /**
   * Replaced on every load and save, so a cancel or onDestroy acts on whichever loader was created
   * most recently.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Static, so the playlist outlives any one service instance and stays reachable through the
   * static getter and setter.
   */
  private static Playlist sharedPlaylist;

  public Audio616553_PlaylistManager()
  {
    super("Audio616553_PlaylistManager");
  }

  /**
   * A max age of 0 turns off the staleness check, because loadPlaylist only compares ages when
   * maxAgeMillis is greater than 0.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio616553_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Reads the persisted status rather than the field, so it works without a service instance; with
   * no preference file or key it returns UNKNOWN.
   */
  static LoadState getStatus(ContextWrapper wrapper)
  {
    LoadState defaultStatus = LoadState.UNKNOWN;
    SharedPreferences prefs = wrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    return (prefs != null) && prefs.contains(STATUS_PREF)
            ? LoadState.valueOf(prefs.getString(STATUS_PREF, LoadState.UNKNOWN.name())) : defaultStatus;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }

  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == LoadState.EXPANDING;
  }

  /**
   * These checks read the last status that setStatus committed, which may be from a request that
   * has already finished.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    LoadState current = getStatus(wrapper);
    return (current == LoadState.LOADING) || (current == LoadState.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    LoadState current = getStatus(wrapper);
    return (current == LoadState.SAVING) || (current == LoadState.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast goes through this manager, so it has to exist before onHandleIntent runs,
    // which onCreate guarantees.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * A load in progress is marked cancelled, but a save is not when the status is SAVING. The
   * expander is cancelled while it is still running or not yet started.
   */
  @Override
  public void onDestroy()
  {
    if ((status != LoadState.SAVING) && (loader != null) && (loader.isLoading() || loader.isSaving())) {
      loader.state = Playlist.PlaylistLoader.State.CANCELLED;
    }
    if ((expander != null) && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // This runs on the main thread as soon as the intent arrives, while onHandleIntent handles
    // queued intents in order, so a cancel can reach a load or expand that is already running.
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Asks the service to stop; onDestroy then applies its own cancellation rules to the
        // loader and expander.
        stopSelf();
      }
    }
    // The super call still queues the intent, so a CANCEL action also reaches onHandleIntent,
    // where it does nothing.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is set before the filename is checked, so a null or empty name is seen as
        // LOADING and then as ERROR_LOADING.
        setStatus(LoadState.LOADING);
        Playlist playlist = null;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to one day
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if ((filename != null) && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillis);
          // Any cancellation signal outweighs a successful read: the loaded playlist is dropped
          // and CANCELLED_LOADING is broadcast as an error.
          if (cancelled ||
                  (loader != null && loader.isCancelled())
                          || ((expander != null) && expander.isCancelled())) {
            setStatus(LoadState.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null) {
            // We have loaded a playlist, so issue the playlist-loaded broadcast.
            if (playlist != null) {
              Intent refreshIntent = new Intent();
              refreshIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The shared playlist is set before the broadcast goes out, so receivers can fetch
              // it with getSharedPlaylist.
              sharedPlaylist = playlist;
              refreshIntent.putExtra(EXTRA_FILENAME, filename);
              refreshIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(refreshIntent);
            }
          }
          else {
            Intent refreshIntent = new Intent();
            refreshIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
            refreshIntent.putExtra(EXTRA_STATUS, status.name());
            refreshIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(refreshIntent);
          }
        }
        else {
          setStatus(LoadState.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(LoadState.EXPANDING);
        // Expansion works on the playlist from the last load or setter; the intent supplies only
        // resource ids and the save target.
        Playlist playlist = sharedPlaylist;
        if (playlist != null) {
          Playlist expandedPlaylist = null;
          final String playlistId = playlist.id;
          // Each id defaults to 0, and Resources.getStringArray throws for an id that cannot be
          // found, so all four arrays must be supplied.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this check; if the save flag is set, savePlaylist rejects the
          // null name and broadcasts ERROR_SAVING.
          boolean saveAfterExpanding = !"".equals(filename)
                  && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // A cancel that arrived before expansion began skips all resource work.
          if (cancelled) {
            setStatus(LoadState.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            final Resources res = getResources();
            if (res != null) {
              // The expander is kept in a field so that onStartCommand or onDestroy can cancel it
              // partway; it inherits the source playlist's folder, prefix, extension and filter.
              expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (expander != null) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.folder = playlist.folder;
                expander.prefix = playlist.prefix;
                expander.extension = playlist.extension;
                expander.filter = playlist.filter;
                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before the result, so a cancelled expander reports
          // CANCELLED_EXPANDING even when build returned a playlist.
          if ((expander != null) && expander.isCancelled()) {
            setStatus(LoadState.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (expandedPlaylist != null) {
            setStatus(LoadState.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (expandedPlaylist != null) {
              Intent refreshIntent = new Intent();
              refreshIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the shared one before the broadcast, so later
              // expand and save requests use it.
              sharedPlaylist = expandedPlaylist;
              refreshIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(refreshIntent);
            }
            // The save runs after the EXPANDED broadcast, so the status moves through EXPANDED,
            // SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, filename);
            }
          }
          else {
            setStatus(LoadState.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else {
          // With no shared playlist there is no id to report, so the error broadcast carries
          // neither a filename nor an id.
          setStatus(LoadState.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(LoadState.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // If there is no shared playlist or no filename, this ends in ERROR_SAVING and an error
        // broadcast.
        savePlaylist(sharedPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand()
      }
    }
  }

  /**
   * Returns a playlist only when the load succeeded and is fresh; in every other case the result
   * stays null and the status records why. For example, with a max age of 86400000 and a timestamp
   * 25 hours before now, age is 90000000, which exceeds the limit, so the status becomes STALE. A
   * negative age, meaning the timestamp is later than now, also counts as stale.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
  {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before the read, so time spent loading does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (loader.isCancelled() || loader.isFailed()) {
          // A cancelled read leaves the UI status as LOADING; a failed one is ERROR_LOADING
          if (loader.isFailed()) {
            setStatus(LoadState.ERROR_LOADING);
          }
        }
        else {
          long age = now - loader.timestamp;
          // A maxAgeMillis of zero or less skips this check entirely, as with the 0 that
          // createLoadIntent passes.
          boolean stale = maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis);
          if (stale) {
            setStatus(LoadState.STALE);
          }
          else {
            // The playlist is only built once the timestamp has passed the freshness check; a
            // stale file is never parsed into a result.
            result = loader.readPlaylist(this);
            setStatus(LoadState.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
        }
      }
      catch (FileNotFoundException fnfe) {
        setStatus(LoadState.NOT_FOUND);
      }
      catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(LoadState.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(final Playlist playlist, final String filename)
  {
    // Only the successful save returns early; a null playlist, a null or empty filename and an
    // IOException all fall through to ERROR_SAVING.
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(LoadState.SAVING);
      // Replacing the loader points cancel requests at this save, but onDestroy leaves it alone
      // while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(LoadState.SAVED);
          Intent refreshIntent = new Intent();
          refreshIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
          refreshIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(refreshIntent);
          return;
        }
        catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
    setStatus(LoadState.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(final LoadState newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(STATUS_PREF, newStatus.name());
        // commit writes synchronously, which is acceptable because setStatus is only called from
        // the worker thread's request handling.
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String playlistId)
  {
    Intent refreshIntent = new Intent();
    refreshIntent.setAction(BROADCAST_ERROR);
    refreshIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status extra is whatever was set last, so callers set the error status before calling
    // this.
    refreshIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      refreshIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      refreshIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(refreshIntent);
  }

}
