package com.mivorio.dev894708.app1061107;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the cache index that AudioCacheService registered under FILENAME to the app's private
 * file of that name, then broadcasts SAVED, or ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * It is started with startForegroundService, so each start puts it in the foreground at once
	 * (the "audio_cache" channel is AudioCacheService's). It leaves when the queue is done.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_save_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setContentTitle(getString(R.string.status_saving))
				.setSmallIcon(android.R.drawable.stat_sys_download_done)
				.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fn = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fn);
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(getFileStreamPath(fn));
				result = "SAVED";
			} catch (IOException ex) {
				// reported as ERROR
			}
		}
		AudioCacheLoader.broadcast(this, "com.mivorio.dev894708.app1061107.AudioCacheSaver.broadcast." + result, intent);
	}
}
