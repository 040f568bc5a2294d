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
 * Runs each queued action one at a time on a worker thread. It keeps its status in private
 * preferences so other components can poll it with readStatus(), and it reports results through
 * local broadcasts only.
 */
public class Audio616562_PlaylistManager extends IntentService {

	/** Action that can be sent to this service with an Intent to load a playlist */
	public static final String ACTION_LOAD = "com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.action.LOAD";
	/** Action that can be sent to this service with an Intent to expand a playlist */
	public static final String ACTION_EXPAND = "com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.action.EXPAND";
	/** Action that can be sent to this service with an Intent to Save a playlist */
	public static final String ACTION_SAVE = "com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.action.SAVE";
	/** Action that can be sent to this service with an Intent to cancel all playlist processing */
	public static final String ACTION_CANCEL = "com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.action.CANCEL";
	
	// -- Extras --
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/** Extra containing the Filename to load from or save to */
	public static final String EXTRA_FILENAME = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME";
	/** Extra containing the Playlist Id of the loaded playlist */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.PLAYLIST_ID";
	/** Extra containing the Status of the playlist manager */
	public static final String EXTRA_STATUS = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// -- Broadcasts --
	/** Broadcast with EXTRA_PLAYLIST_ID and EXTRA_FILENAME to indicate that the playlist was loaded */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/** Broadcast with EXTRA_STATUS and EXTRA_FILENAME to indicate that the playlist wasn't loaded */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/** Broadcast with EXTRA_FILENAME to indicate that the playlist was saved */
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/** Broadcast with EXTRA_STATUS and, if known, EXTRA_FILENAME and EXTRA_PLAYLIST_ID to indicate an error or a cancellation */
	public static final String BROADCAST_ERROR = "com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.broadcast.ERROR";
	/** Broadcast with EXTRA_PLAYLIST_ID to indicate that the playlist was successfully expanded */
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/**
	 * These fields are volatile because onStartCommand() and onDestroy() run on the main thread
	 * while onHandleIntent() runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile LoadState status = LoadState.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared by every instance in
	 * the process until it is replaced.
	 */
	private static Playlist loadedPlaylist;
	
	/**
	 * Creates an Intent to load a playlist without an age limit
	 */
	static Intent createLoadIntent(Context context, String filename)  {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio616562_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// An age of 0 disables the freshness check in loadPlaylist(); a missing extra would
		// instead mean one day.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;		
	}
	
	public Audio616562_PlaylistManager() {
		super("Audio616562_PlaylistManager");
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. Only a fresh
	 * load both sets a status and notifies AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Load playlist if modified within the last maxAgeMillis
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.isFailed()) {
					long ageMillis = now - loader.timestamp;
					// A limit of 0 or less accepts any age. A negative age (modified in the
					// future) counts as stale. Example: with a limit of 86400000, a file modified
					// two hours ago has an age of 7200000 and loads as FRESH.
					if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						playlist = loader.readPlaylist(this);
						setStatus(LoadState.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(LoadState.STALE);
					}
				} else if (loader.isFailed()) {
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
	 * Reads the status of the playlist manager from the preferences
	 */
	static LoadState readStatus(ContextWrapper context) {
		LoadState status = LoadState.UNKNOWN;
		// The file name and the "STATUS" key must match setStatus().
		SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// valueOf() throws if the stored name is no longer a constant, so renaming a
				// LoadState constant breaks values already stored.
				status = LoadState.valueOf(prefs.getString("STATUS", LoadState.UNKNOWN.name()));
			}
		}
		return status;		
	}
	
	/**
	 * Gets the shared preferences prefix 
	 */
	public static String getPrefix() {
		// The preferences file name plus a trailing dot.
		return "com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager.";
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;		
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Returns true if expanding the playlist
	 */
	static boolean isExpanding(ContextWrapper context) {
		LoadState status = readStatus(context);
		return (status == LoadState.EXPANDING);
	}
	
	/**
	 * Returns true if loading or expanding the playlist
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		LoadState status = readStatus(context);		
		return (status == LoadState.LOADING || status == LoadState.EXPANDING);
	}
	
	/**
	 * Returns true if saving or expanding the playlist
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		LoadState status = readStatus(context);		
		return (status == LoadState.SAVING || status == LoadState.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left running so that a destroy does not abort the write.
		if (status != LoadState.SAVING) {	// Don't kill the playlist saver
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
		}
		// An expander that has not started yet is cancelled as well as one that is still expanding.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Called to handle ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadState.LOADING);
				// Load a playlist and broadcast success or error
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);	// one day
				// A null or empty filename fails at once with ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is dropped. An expander cancelled earlier in this instance also
					// counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(LoadState.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent broadcastIntent = new Intent();  
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);					
					} else {
						if (playlist != null) {
							Intent broadcastIntent = new Intent();  
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast so that receivers can
							// fetch it with getLoadedPlaylist().
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					setStatus(LoadState.ERROR_LOADING);
					broadcastError(filename, null);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(LoadState.EXPANDING);
				// Expand a playlist and broadcast success or error
				Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					String playlistId = sourcePlaylist.id;
					// All four ids must be supplied. 0 is not a valid resource id, and
					// getStringArray() throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist() then reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
						return;
					} else if (sourcePlaylist != null) { 
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);								
								Playlist.PlaylistExpander expandedPlaylistBuilder = expander;
								// The expanded playlist inherits the source's folder, prefix,
								// extension and filter.
								expandedPlaylistBuilder.folder = sourcePlaylist.folder;
								expandedPlaylistBuilder.prefix = sourcePlaylist.prefix;
								expandedPlaylistBuilder.extension = sourcePlaylist.extension;
								expandedPlaylistBuilder.filter = sourcePlaylist.filter;
								playlist = expandedPlaylistBuilder.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during the build wins over any result it produced.
					if (expander != null && expander.isCancelled()) {
						setStatus(LoadState.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(LoadState.EXPANDED);
						// AudioService receives the source playlist, not the expanded one.
						AudioService.onPlaylistExpanded(sourcePlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();  
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the loaded one, so a later SAVE
							// writes the expanded version.
							loadedPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);					
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(LoadState.ERROR_EXPANDING);
						broadcastError(null, playlistId);					
					}
				} else {
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(LoadState.SAVING);
				// Saves whatever playlist is loaded when this intent is handled, which may be
				// null.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));							
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled by onStartCommand()
			}
		}
	}
	
	/**
	 * Handle ACTION_CANCEL when loading or expanding
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the cancel arrives, ahead of any intents still
		// queued, so it can reach a handler that is already running. The cancelled flag is never
		// reset, so later EXPANDs in this instance report CANCELLED_EXPANDING. The CANCEL intent
		// is still queued by super but does nothing there.
		if (intent!= null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	
	/**
	 * Saves the playlist to a file
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadState.SAVING);
			// Replaces the loader field. onDestroy() relies on the SAVING status, not on this
			// loader, to spare it.
			loader = new Playlist.PlaylistLoader(playlist);				
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(LoadState.SAVED);
					Intent broadcastIntent = new Intent();  
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(LoadState.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			setStatus(LoadState.ERROR_SAVING);
			broadcastError(filename, null);
		}			
		
	}	
	
	/**
	 * Sets the playlist status, storing value in preferences
	 */
	private void setStatus(LoadState status) {
		this.status = status;
		SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev894708.app1061107.Audio616562.PlaylistManager", MODE_PRIVATE);
		if (sharedPrefs != null) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			if (editor != null)	{
				editor.putString("STATUS", status.name());
				// commit() writes synchronously on this worker thread, so a readStatus() call made
				// after it returns sees the new value.
				editor.commit();
			}
		}		
	}
	
	/**
	 * Broadcast an error extra with the current status of the playlist manager
	 */
	private void broadcastError(String filename, String playlistId) {
		// Sends the status set just before the call. The filename and id are added only when they
		// are non-null.
		Intent broadcastIntent = new Intent();  
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);					
	}

}
