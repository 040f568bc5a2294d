package com.mivorio.dev894708.app1061107;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the current one (action
 * SET_DOWNLOADED): KEY is marked DOWNLOADED and pinned at PATH in the map of AUDIO_CACHE_FILENAME,
 * the one registered or else the one on disk, and that file is saved. The SAVED or ERROR broadcast
 * carries the request's extras, KEY, PATH and the AUTOPLAY ones among them. A foreground service
 * like AudioCacheSaver.
 */
public class AudioCacheUpdater extends AudioCacheSaver {

	@Override
	protected void onHandleIntent(Intent intent) {
		String fn = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.KEY");
		File file = getFileStreamPath(fn);
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fn);
			if (map == null) {
				map = file.exists() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
			}
			map.setPath(key, intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.PATH"));
			map.setPinned(key, true);
			map.setState(key, CacheItem.CacheState.DOWNLOADED);
			map.save(file);
		} catch (IOException ex) {
			result = "ERROR";
		}
		AudioCacheLoader.broadcast(this, "com.mivorio.dev894708.app1061107.AudioCacheUpdater.broadcast." + result, intent);
	}
}
