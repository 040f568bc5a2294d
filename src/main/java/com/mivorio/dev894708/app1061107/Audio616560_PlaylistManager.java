/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The current playlist lives in a static field:
 * a load fills it, an expand builds a larger playlist from it and replaces it, and a save writes
 * it to a file. Each step records a LoadState both in a field and in SharedPreferences, so other
 * components can poll progress through readStatus and its helpers. Cancel requests are caught in
 * onStartCommand on the main thread and flag the loader and expander that the worker is using.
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

public class Audio616560_PlaylistManager extends IntentService {
	
	/**
	 * Set in onCreate, which runs before any intent is handled; every broadcast goes through it.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it and
	 * cancel it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Nothing resets it to false, so after a cancel every later request handled by this instance
	 * reports a cancelled state.
	 */
	private volatile boolean cancelled; // set once a cancel request has been received

	/**
	 * Static, so the playlist outlives this service instance and the next request or other classes
	 * can read it.
	 */
	private static Playlist loadedPlaylist;

	public static String getPrefsName() {
		return "com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.";
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		intent = new Intent("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.action.LOAD", null, context, Audio616560_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check needs
		// maxAge > 0.
		intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;		
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static void setLoadedPlaylist(Playlist loadedPlaylist) {
		Audio616560_PlaylistManager.loadedPlaylist = loadedPlaylist;
	}
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet; valueOf throws if the stored text
	 * is not a LoadState name.
	 */
	static LoadState readStatus(ContextWrapper wrapper) {
		LoadState status = LoadState.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = LoadState.valueOf(prefs.getString("STATUS", LoadState.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		LoadState status = readStatus(wrapper);
		return status == LoadState.LOADING || status == LoadState.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper wrapper) {
		LoadState status = readStatus(wrapper);
		return status == LoadState.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		LoadState status = readStatus(wrapper);
		return status == LoadState.SAVING || status == LoadState.EXPANDING;
	}

	public Audio616560_PlaylistManager() {
		super("Audio616560_PlaylistManager");

	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Mirrors the last value passed to setStatus; broadcasts read it for their STATUS extra and
	 * onDestroy reads it to spare a running save.
	 */
	private volatile LoadState status = LoadState.UNKNOWN;

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(LoadState.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME");
				// When the extra is missing, the default of 86400000 ms (one day) applies.
				long maxAge = intent.getLongExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Checked after the load returns, so a cancel that arrives while the file is
					// being read still ends as CANCELLED_LOADING.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(LoadState.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast goes out, so a receiver that calls
								// getLoadedPlaylist gets the new playlist.
								loadedPlaylist = playlist;
								broadcastIntent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", filename);
								broadcastIntent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							// Not cancelled and no playlist: the status already set by
							// loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) is forwarded.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.STATUS", status.name());
							broadcastIntent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
					// A null or empty filename is rejected without touching the loader.
					setStatus(LoadState.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(LoadState.EXPANDING);
				Playlist playlist = null;
				
				// Expansion builds on the loaded playlist, so there is nothing to do without one.
				if (loadedPlaylist == null) {
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				String playlistId = loadedPlaylist.id;
				
				// Each array id defaults to 0 when its extra is missing; the getStringArray calls
				// below need real resource ids.
				int filesArrayId = intent.getIntExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesArrayId = intent.getIntExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsArrayId = intent.getIntExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesArrayId = intent.getIntExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME");
				// Only an empty filename turns the save off here. With a null filename and the
				// flag true this is true, and savePlaylist then rejects the null name and
				// broadcasts ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				
				if (cancelled) {
					setStatus(LoadState.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (loadedPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field before the work starts, so a cancel in
						// onStartCommand can reach this expander.
						playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
						if (playlistExpander != null) {
							final String[] playlistFiles = res.getStringArray(filesArrayId);
							final String[] playlistTitles = res.getStringArray(titlesArrayId);
							final String[] playlistDescriptions = res.getStringArray(descriptionsArrayId);
							final String[] playlistTrackTypes = res.getStringArray(trackTypesArrayId);					
	
							// Copied so the expanded playlist keeps the loaded playlist's
							// folder, prefix, extension and filter.
							playlistExpander.folder = loadedPlaylist.folder;
							playlistExpander.prefix = loadedPlaylist.prefix;
							playlistExpander.extension = loadedPlaylist.extension;
							playlistExpander.filter = loadedPlaylist.filter;

							playlist = playlistExpander.expand(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
						}
					}				
				}
				
				// Checked after expand returns, because a cancel during expansion may still leave
				// a built playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(LoadState.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(LoadState.EXPANDED);					
					// Receives the playlist as it was before expansion, because loadedPlaylist is
					// replaced only below.
					AudioService.onPlaylistExpanded(loadedPlaylist);
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						loadedPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// Saves the expanded playlist, moving the status on to SAVING and then SAVED
					// or ERROR_SAVING.
					if (saveAfterExpanding) savePlaylist(playlist, filename);
				} else {
					setStatus(LoadState.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if ("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(LoadState.SAVING);
				// Saves whatever is loaded; if nothing is loaded, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.action.CANCEL".equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent can be null when the system restarts the service.
		final String action = (intent != null) ? intent.getAction() : null;
		if ("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.action.CANCEL".equals(action)) {
			cancelled = true;
			if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
			if (playlistExpander != null) playlistExpander.cancel();
			// super still queues this CANCEL intent, and onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	public void onDestroy() {
		// Don't abort a save that is in progress.
		if (status != LoadState.SAVING) {
			// Only a loader that is still reading or writing gets flagged.
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED; 
		}
		// A running or pending expansion is cancelled so it stops once the service goes away.
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) playlistExpander.cancel();
		super.onDestroy();
	}

	/**
	 * Returns null when the read is cancelled or fails, the file is missing or stale, or an
	 * IOException occurs; the status set along the way tells these cases apart.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		
		// Assigned to the field so a cancel or onDestroy can flag it during the read.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			LoadState status;
			try {
				// Taken before the read, so the age is measured from when loading began.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled read returns null without setting a status, so the status stays LOADING;
				// a failed one sets ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
					if (playlistLoader.isFailed()) setStatus(LoadState.ERROR_LOADING);
					return playlist;
				}
				// With maxAge 86400000 and a timestamp two days old, age is 172800000, which is
				// larger, so the result is STALE and null is returned. A negative age, from a
				// timestamp in the future, also counts as stale.
				final long age = now - playlistLoader.timestamp;
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(LoadState.STALE);
				} else {
					// The playlist is built only after the saved data passes the freshness check.
					playlist = playlistLoader.readPlaylist(this);
					setStatus(LoadState.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				status = LoadState.NOT_FOUND;
				setStatus(status);
			} catch (IOException e) {
				e.printStackTrace();
				status = LoadState.ERROR_LOADING;
				setStatus(status);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Stays false on every path that does not finish the write, including a null playlist or
		// filename, so each of those ends with one ERROR_SAVING broadcast.
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadState.SAVING);
			// Replaces playlistLoader, so onDestroy's SAVING check guards this writer.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(LoadState.SAVED);
					saved = true;
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(LoadState.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}

	/**
	 * commit writes the preferences synchronously, so the stored status is in place before the
	 * next step runs on this worker thread.
	 */
	private void setStatus(LoadState status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so callers set the failure status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev894708.app1061107.Audio616560.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) broadcastIntent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null) broadcastIntent.putExtra("com.mivorio.dev894708.app1061107.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}
