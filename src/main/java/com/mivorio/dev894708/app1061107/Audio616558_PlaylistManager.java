/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, storing each
 * step's LoadState in shared preferences so any component can poll it through readStatus and the
 * isLoading, isExpanding and isSaving helpers. onHandleIntent dispatches on the action. LOAD reads
 * a file through Playlist.PlaylistLoader and checks its age, EXPAND builds a new playlist from
 * four resource string arrays with Playlist.PlaylistExpander, and SAVE writes out the static
 * currentPlaylist. Results go out as local broadcasts. Cancellation arrives through onStartCommand
 * on the main thread, which sets the volatile fields that the worker checks.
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

public class Audio616558_PlaylistManager extends IntentService {
	/**
	 * Used both as the shared preferences file name and as the prefix for every action and
	 * broadcast action name.
	 */
	public static final String PREFS_IDENTIFIER = "com.mivorio.dev894708.app1061107.Audio616558.PlaylistManager";
	public static String getPrefix() { return PREFS_IDENTIFIER  + "."; } 
	public static final String ACTION_LOAD = PREFS_IDENTIFIER + ".action.LOAD";
	public static final String ACTION_EXPAND = PREFS_IDENTIFIER + ".action.EXPAND";
	public static final String ACTION_SAVE = PREFS_IDENTIFIER + ".action.SAVE";
	public static final String ACTION_CANCEL = PREFS_IDENTIFIER + ".action.CANCEL";
	/**
	 * The extra keys use a different namespace from PREFS_IDENTIFIER, so senders must use these
	 * constants rather than building keys from getPrefix().
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_FILENAME = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILES_RES_ID"; 
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.SAVE_AFTER_EXPANDING";  
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.STATUS";
	/**
	 * Key under which setStatus stores the LoadState constant's name.
	 */
	private static final String PREFS_STATUS = "STATUS";
	/**
	 * In-memory copy of the last status set; it is read by onDestroy on the main thread and copied
	 * into broadcast extras.
	 */
	private volatile LoadState status = LoadState.UNKNOWN;
    /**
     * Static, so it outlives the service instance and is shared by all later LOAD, EXPAND and SAVE
     * requests in the same process.
     */
    private static Playlist currentPlaylist = null; 
	private volatile boolean cancelled;
	/**
	 * Volatile because onStartCommand and onDestroy reach into the worker's current loader or
	 * expander from another thread to cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;  
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	public Audio616558_PlaylistManager() {
		super("Audio616558_PlaylistManager");
	}
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so the stored playlist is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio616558_PlaylistManager.class); 
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * Returns a playlist only when the load succeeds and is fresh enough; otherwise it returns
	 * null and leaves the reason in status. For example, with a file 600000 ms old and an expiry
	 * of 300000 ms, the result is STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long expiryMillisecs) { 
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) { 
			try {
		    	// The time is taken before load(), so the playlist's age is measured from the
		    	// start of the request.
		    	long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				// If load() was cancelled, null is returned and the status stays as the
				// caller set it.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Check age of playlist, if an expiry period is set 
					long loadedAgeMillisecs = timeNow - loader.timestamp;
					// A negative age means the timestamp lies in the future; it counts as stale
					// unless expiry is off (<= 0).
					if (expiryMillisecs <= 0 || (loadedAgeMillisecs >= 0 && loadedAgeMillisecs <= expiryMillisecs)) {	
						result = loader.readPlaylist(this);
						setStatus(LoadState.FRESH);
						// AudioService is told before onHandleIntent publishes the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(result);
					} else { 
						// Playlist is stale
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
		return result;
	}
	/**
	 * Static so that activities can read the worker's progress without binding to the service;
	 * returns UNKNOWN when nothing has been stored yet.
	 */
	static LoadState readStatus(ContextWrapper contextWrapper) {
		LoadState result = LoadState.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_IDENTIFIER, MODE_PRIVATE);
		if (preferences != null) { 
			if (preferences.contains(PREFS_STATUS)) {
				// A stored name that is not a LoadState constant makes valueOf throw
				// IllegalArgumentException.
				result = LoadState.valueOf(preferences.getString(PREFS_STATUS, LoadState.UNKNOWN.name()));
			}
		}
		return result;
	}
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, so both checks are true
	 * during an expand.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadState currentStatus = readStatus(context);
		return (currentStatus == LoadState.LOADING || currentStatus == LoadState.EXPANDING); 
	}
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == LoadState.EXPANDING);
	}
	static boolean isSaving(ContextWrapper context) {
		LoadState status = readStatus(context);
		return (status == LoadState.SAVING || status == LoadState.EXPANDING);
	}
	/**
	 * commit() writes synchronously, so a readStatus from another component right after this call
	 * sees the new value.
	 */
	private void setStatus(LoadState newStatus) {
		status = newStatus;
		SharedPreferences preferences = getSharedPreferences(PREFS_IDENTIFIER, MODE_PRIVATE);
		if (preferences != null) { 
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFS_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}
	/**
	 * Sends the current status name so receivers can tell which failure or cancellation happened;
	 * the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PREFS_IDENTIFIER + ".broadcast.ERROR");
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
	/**
	 * Needs a non-null playlist and a non-empty filename, otherwise it reports ERROR_SAVING. It
	 * replaces the loader field with a loader that wraps this playlist, so a cancel during the
	 * save reaches the object doing the writing.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadState.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) { 
				try {
					loader.save(this, filename);
					setStatus(LoadState.SAVED);
					// Tell the user interface that the playlist was saved
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PREFS_IDENTIFIER + ".broadcast.PLAYLIST_SAVED");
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
	@Override 
	public void onCreate() { 
		super.onCreate();
		// Must be set before onHandleIntent runs, since every path there may broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	// Called when Android kills the service
	@Override
	public void onDestroy() {
		// Request loading cancellation only if it started but not already completed
		if (status != LoadState.SAVING) { 
			if (loader != null) {
				if (loader.isLoading() || loader.isSaving()) { 
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				}
			}
		}
		if (expander != null) { 
			if (expander.isPending() || expander.isRunning()) { 
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(final Intent intent) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if (ACTION_LOAD.equals(action)) { 
	        	// LOADING is stored before the extras are checked, so pollers see activity even
	        	// for a request that fails at once.
	        	setStatus(LoadState.LOADING);
	        	// Get the filename first 
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// When the extra is absent, the default expiry is one day (86400000 ms);
	        	// createLoadIntent always sets it to 0.
	        	long expiryMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
	        	if (filename != null && !"".equals(filename)) { 
	        		Playlist result = loadPlaylist(filename, expiryMillisecs);
	        		// Any one of the three cancel signals turns the outcome into
	        		// CANCELLED_LOADING, overwriting whatever status loadPlaylist set.
	        		if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
	        			if (result != null) { 
		        			final Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(PREFS_IDENTIFIER + ".broadcast.PLAYLIST_LOADED");
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			// Published before the broadcast so receivers that call
		        			// getCurrentPlaylist get the new playlist.
		        			currentPlaylist = result;
		        			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
		        			broadcastManager.sendBroadcast(broadcastIntent);
	        			} else {
	        				// Not cancelled but no playlist: status already holds the reason, such
	        				// as STALE, NOT_FOUND or ERROR_LOADING.
	        				final Intent broadcastIntent = new Intent();
	        				broadcastIntent.setAction(PREFS_IDENTIFIER + ".broadcast.PLAYLIST_NOT_LOADED");
	        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
	        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
	        				broadcastManager.sendBroadcast(broadcastIntent);
	        			}
	        		} else { 
	        			setStatus(LoadState.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		}
	        	} else { 
	        		// A missing or empty filename fails without touching the loader.
	        		setStatus(LoadState.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
	        } else if (ACTION_EXPAND.equals(action)) { 
	        	setStatus(LoadState.EXPANDING);
	        	Playlist unexpandedPlaylist = currentPlaylist;
	        	if (unexpandedPlaylist != null) { 
		        	String unexpandedPlaylistId = unexpandedPlaylist.id;
		        	// An absent id extra stays 0, and getStringArray rejects 0 with
		        	// Resources.NotFoundException.
		        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		        	String filename = intent.getStringExtra(EXTRA_FILENAME);
		        	boolean saveAfterExpanding = false;
		        	// A null filename passes this test, so saving may be requested; savePlaylist
		        	// then reports ERROR_SAVING for it.
		        	if (!"".equals(filename)) { 
		        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
		        	}
		        	Playlist expandedPlaylist = null;
		        	// A CANCEL handled earlier stops the expand before any resources are read.
		        	if (cancelled) { 
		        		setStatus(LoadState.CANCELLED_EXPANDING);
		        		broadcastError(null, unexpandedPlaylist.id);
		        		return;
		        	} else if (unexpandedPlaylist != null) { 
		        		Resources resources = getResources();
		        		if (resources != null) { 
			        		expander = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.title);
			        		if (expander != null) {
			        			final String[] files = resources.getStringArray(filesResId);  
			        			final String[] titles = resources.getStringArray(titlesResId);
			        			final String[] descriptions = resources.getStringArray(descriptionsResId);
			        			final String[] trackTypes = resources.getStringArray(trackTypesResId);
			        			// Folder, prefix, extension and filter are copied so the expanded
			        			// playlist keeps the old one's.
			        			expander.folder = unexpandedPlaylist.folder;
			        			expander.prefix = unexpandedPlaylist.prefix;
			        			expander.extension = unexpandedPlaylist.extension;
			        			expander.filter = unexpandedPlaylist.filter;
			        			// Builds a new Playlist that keeps the old id and title;
			        			// currentPlaylist is left as it is until the checks below pass.
			        			expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();	// Returns the expanded playlist
			        		}
		        		}
		        	}
		        	// A cancellation wins even when a playlist was built, so a cancelled expand is
		        	// never published.
		        	if (expander != null && expander.isCancelled()) { 
		        		setStatus(LoadState.CANCELLED_EXPANDING);
		        		broadcastError(null, unexpandedPlaylistId);
		        	} else { 
		        		if (expandedPlaylist != null) { 
		        			setStatus(LoadState.EXPANDED);
		        			// AudioService receives the playlist from before the expand, and this
		        			// happens before currentPlaylist is swapped.
		        			AudioService.onPlaylistExpanded(unexpandedPlaylist);
		        			final Intent broadcastIntent = new Intent();
		        			broadcastIntent.setAction(PREFS_IDENTIFIER + ".broadcast.PLAYLIST_EXPANDED");
		        			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        			currentPlaylist = expandedPlaylist;
		        			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		        			broadcastManager.sendBroadcast(broadcastIntent);
		        			// The save runs only after the EXPANDED broadcast, so status then
		        			// moves on to SAVING and then SAVED or ERROR_SAVING.
		        			if (saveAfterExpanding) { 
		        				savePlaylist(expandedPlaylist, filename);
		        			}
		        		} else { 
		        			setStatus(LoadState.ERROR_EXPANDING);
		        			broadcastError(null, unexpandedPlaylistId);
		        		}
		        	}
	        	} else { 
	        		// There was nothing to expand because no playlist has been loaded or expanded
	        		// yet.
	        		setStatus(LoadState.ERROR_EXPANDING);
	        		broadcastError(null, null);
	        	}
	        } else if (ACTION_SAVE.equals(action)) { 
	        	setStatus(LoadState.SAVING);
	        	// Get the filename
	        	String filename = intent.getStringExtra(EXTRA_FILENAME);
	        	// Saves whatever was last loaded or expanded; if that is null, savePlaylist
	        	// reports ERROR_SAVING.
	        	Playlist playlistToSave = currentPlaylist;
	        	savePlaylist(playlistToSave, filename);
	        } else if (ACTION_CANCEL.equals(action)) { 
	        	// Cancellation is handled in onStartCommand
	        }
	    }
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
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
	            // Asks the service to stop; onDestroy then repeats the cancel checks for any
	            // loader or expander still active.
	            stopSelf();
	        }
	    }
		return super.onStartCommand(intent, flags, startId);
	}
}
