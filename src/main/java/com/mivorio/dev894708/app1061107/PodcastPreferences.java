package com.mivorio.dev894708.app1061107;

import android.content.Context;

/**
 * How the screens play remote tracks.
 */
final class PodcastPreferences {
	/** The app has no setting for it: remote tracks are streamed. */
	static PlaybackMode getPlaybackMode(Context context) {
		return PlaybackMode.STREAM;
	}
}
