package com.mivorio.dev894708.app1061107;

import android.os.Environment;

/**
 * When the download cache may be used.
 */
public class CacheSettings {

	/**
	 * The cached files live on external storage, so caching works while it is mounted.
	 */
	public static boolean isEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Downloads left QUEUED are started again when a screen finds them; no setting turns it off.
	 */
	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
