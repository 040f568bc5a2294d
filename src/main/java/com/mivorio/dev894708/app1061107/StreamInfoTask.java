/*
 * Builds a TrackInfo from the tags MediaMetadataRetriever reads at a remote URL, for a
 * MetadataTask made with a Callback or a TrackInfoListener; a failed read gives null.
 */
package com.mivorio.dev894708.app1061107;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote file (execute with its URL).
 */
final class StreamInfoTask extends MetadataTask<String> {
	StreamInfoTask(Callback callback) {
		super(callback);
	}

	StreamInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	Object read(String url) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The overload with a header map takes the string as a network URL rather than a file
			// path.
			retriever.setDataSource(url, new HashMap<String, String>());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}
}
