package com.mivorio.dev894708.app1061107;

/**
 * Gets a track's tags from AssetInfoTask or StreamInfoTask: null when the file has none or could not
 * be read.
 */
interface TrackInfoListener {
	void onTrackInfo(TrackInfo info);
}
