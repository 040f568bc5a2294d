package com.mivorio.dev894708.app1061107;

/**
 * One entry of an AudioCacheMap: what the cache knows about one audio URI.
 */
public class CacheItem {

	/**
	 * Cache or playback state of a URI. The name is what the STATUS broadcasts carry.
	 */
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public CacheState state = CacheState.NONE;
	// The cached file is kept
	public boolean pinned;
	// Full path of the cached file, "" when none
	public String fileName = "";
	// Saved resume position, 0 = from the start
	public int progress;

	/**
	 * The item of a URI that is not tracked. One shared instance: don't change it.
	 */
	public static CacheItem empty() {
		return EMPTY;
	}
}
