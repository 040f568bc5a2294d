package com.mivorio.dev894708.app1061107;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache index named by FILENAME from the app's private files and registers it with
 * AudioCacheService.putCacheMap before it broadcasts LOADED. A missing file gives FILE_NOT_FOUND,
 * an unreadable one ERROR. Each broadcast carries the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fn = intent.getStringExtra("com.mivorio.dev894708.app1061107.extra.FILENAME");
		File file = getFileStreamPath(fn);
		String result = "FILE_NOT_FOUND";
		if (file.exists()) {
			try {
				AudioCacheService.putCacheMap(fn, AudioCacheMap.load(file));
				result = "LOADED";
			} catch (IOException ex) {
				result = "ERROR";
			}
		}
		broadcast(this, "com.mivorio.dev894708.app1061107.AudioCacheLoader.broadcast." + result, intent);
	}

	/**
	 * A local broadcast of the action with the request's extras, as AudioCacheService's receivers
	 * read them.
	 */
	static void broadcast(Context context, String action, Intent request) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}
}
