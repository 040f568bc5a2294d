package com.mivorio.dev894708.app1061107;

/**
 * Told by an AudioCacheMap when an item's state, pinned flag or progress changes.
 */
public interface ItemStatusListener {
	void onItemStatusChanged(String key, CacheItem.CacheState status);
}
