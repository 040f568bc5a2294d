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

/**
 * IntentService hands queued intents one at a time to onHandleIntent on a single worker thread,
 * while onStartCommand and onDestroy run on the main thread.
 */
public class Audio616564_PlaylistManager extends IntentService {
	
// Variables ****************************************************************************************
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Holds the last value given to updateStatus. broadcastError and the NOT_LOADED broadcast read
	 * it, so callers set the status before broadcasting.
	 */
	private volatile LoadState status = LoadState.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives a single service instance within the process. It is null until a load
     * or expand succeeds.
     */
    private static Playlist currentPlaylist;
    
// Private methods **********************************************************************************
    
    private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist playlist = null;
    	// Replaced on each call so that a cancel from onStartCommand reaches this read and not an
    	// earlier one.
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before load, so age is measured from when the request started and not from
				// when the read finished.
				long now = System.currentTimeMillis();
				loader.load(this, fileName);
				// A cancelled read returns null without changing the status. The caller
				// then decides between CANCELLED_LOADING and NOT_LOADED.
				if (!loader.isCancelled() && !loader.isFailed()) {
					long age = now - loader.timestamp;
					if (maxAge <= 0
							|| (age >= 0 && age <= maxAge)) {
						playlist = loader.readPlaylist(this);
						updateStatus(LoadState.FRESH);
						// AudioService hears only about fresh reads; stale, missing and failed
						// files never reach it.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						updateStatus(LoadState.STALE);
						playlist = null;
					}
				} else if (loader.isFailed()) {
					updateStatus(LoadState.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(LoadState.NOT_FOUND);
				playlist = null;
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(LoadState.ERROR_LOADING);
				playlist = null;
			}
		}
		return playlist;
    }
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// Starts true so that any path not reaching the end of save ends in ERROR_SAVING: null
		// playlist, null or empty filename, or an IOException.
		boolean error = true;
		if (playlist != null
				&& fileName != null
				&& !"".equals(fileName)) {
			updateStatus(LoadState.SAVING);
			// Replaces the load-time loader. onDestroy leaves it running while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					error = false;
					updateStatus(LoadState.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(INTENT_CATEGORY);
					broadcast.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcast);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (error) {
			updateStatus(LoadState.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

// Private methods **************************************************************************
	
	private void updateStatus(LoadState status) {
    	this.status = status;
		SharedPreferences sharedPref = getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (sharedPref != null) {
			SharedPreferences.Editor editor = sharedPref.edit();
			if (editor != null) {
				// Stored by enum name and parsed back with valueOf in readStatus, so renaming a
				// LoadState constant stops old stored values from parsing.
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * The status extra lets receivers tell which step failed, because each caller sets the status
	 * just before this call.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(INTENT_CATEGORY);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
// Constructor ******************************************************************************

	public Audio616564_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio616564_PlaylistManager");
	}
	
// Static methods ***************************************************************************
	
	public static String getActionPrefix() {
		return "com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.";
	}

	public static final String ACTION_LOAD = "com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.action.SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * 24 × 60 × 60 × 1000 = 86400000, one day. It applies only when a load intent lacks the
	 * max-age extra.
	 */
	public static final long MAX_PLAYLIST_AGE_DEFAULT_MILLISECS = 86400000L;
	public static final String PREF_FILENAME = "com.mivorio.dev894708.app1061107.Audio616564.PlaylistManager";
	public static final String PREF_STATUS = "STATUS";
	public static final String INTENT_CATEGORY = "android.intent.category.DEFAULT";
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio616564_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio616564_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        // Zero turns off the staleness check in loadPlaylist, so intents built here load any file
        // age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }	
	
	@SuppressWarnings("unused")
	static LoadState readStatus(ContextWrapper contextWrapper) {
		// UNKNOWN is returned when nothing has been stored yet. valueOf throws
		// IllegalArgumentException for a stored name that is not a LoadState.
		LoadState status = LoadState.UNKNOWN;
		SharedPreferences sharedPref = contextWrapper.getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
		if (sharedPref != null
				&& sharedPref.contains(PREF_STATUS)) {
			status = LoadState.valueOf(sharedPref.getString(PREF_STATUS, LoadState.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		LoadState status = readStatus(contextWrapper);
		// EXPANDING counts as loading here, and isSaving also counts it as saving, because an
		// expand may end with a save.
		return status == LoadState.LOADING || status == LoadState.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		LoadState status = readStatus(contextWrapper);
		return status == LoadState.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		LoadState status = readStatus(contextWrapper);
		return status == LoadState.SAVING || status == LoadState.EXPANDING;
	}

	
// Public methods ***************************************************************************

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any broadcast; IntentService delivers intents only after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loads, reads and expansions are cancelled on
		// destroy.
		if (status != LoadState.SAVING) {
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				updateStatus(LoadState.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent.
				final long maxPlaylistAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_PLAYLIST_AGE_DEFAULT_MILLISECS);
				if (filename == null
						|| "".equals(filename)) {
					updateStatus(LoadState.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxPlaylistAge); // waits until playlist is loaded
					// Any of three cancel signals turns the result into CANCELLED_LOADING: the
					// service flag, the loader's state, or an expander cancelled earlier on this
					// instance.
					if (!cancelled
							&& (loader == null
							|| !loader.isCancelled())
							&& (expander == null
							|| !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcast = new Intent();
								broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(INTENT_CATEGORY);
								currentPlaylist = playlist;
								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						} else {
							// playlist cannot be loaded
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(INTENT_CATEGORY);
							// Here status is whatever loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers learn why nothing loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						updateStatus(LoadState.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				updateStatus(LoadState.EXPANDING);
				// Works from the shared currentPlaylist; without an earlier successful load or
				// expand it fails at once.
				Playlist origPlaylist = currentPlaylist;
				if (origPlaylist == null) {
					updateStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = origPlaylist.id;
				Playlist newPlaylist = null;
				// Each id is passed to getStringArray, so callers must supply all four extras
				// naming string-array resources.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves only when the flag is true and the filename is not empty. A null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(outputFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					updateStatus(LoadState.CANCELLED_EXPANDING);
					broadcastError(null, origPlaylist.id);
					return;
				} else if (origPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// create expander
						expander = new Playlist.PlaylistExpander(origPlaylist.id, origPlaylist.title);
						if (expander != null) {
							// load strings
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// supply parameters
							expander.folder = origPlaylist.folder;
							expander.prefix = origPlaylist.prefix;
							expander.extension = origPlaylist.extension;
							expander.filter = origPlaylist.filter;
							// create playlist
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}					
					}
				}
				// Cancellation is checked before the result, so a cancelled expand reports
				// CANCELLED_EXPANDING even if it returned a playlist.
				if (expander != null
						&& expander.isCancelled()) {
					// expander cancelled
					updateStatus(LoadState.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else {
					if (newPlaylist != null) {
						updateStatus(LoadState.EXPANDED);
						AudioService.onPlaylistExpanded(origPlaylist);
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(INTENT_CATEGORY);
							// Replaced before the broadcast and any save, so a later SAVE writes
							// the expanded list.
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Runs on the same worker thread after the EXPANDED broadcast, so status
						// moves on to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, outputFilename);
						}
					} else {
						updateStatus(LoadState.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Set here as well so the status shows SAVING even when savePlaylist rejects its
				// inputs at once.
				updateStatus(LoadState.SAVING);
				String outputFilename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, outputFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// do nothing - handled by onStartCommand and onDestroy
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a job the
		// worker is busy with. The CANCEL intent itself still reaches onHandleIntent, where it
		// does nothing.
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels any loader or expander
				// still running.
				stopSelf();
			}
		}
		// The superclass queues the intent for onHandleIntent on the worker thread.
		return super.onStartCommand(intent, flags, startId);
	}
}
