package com.mivorio.dev894708.app1061107;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote or local file (execute with its URL or path).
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
			if (url.startsWith("http://") || url.startsWith("https://")) {
				retriever.setDataSource(url, new HashMap<String, String>());
			} else {
				retriever.setDataSource(url);
			}
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
		}
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// released all the same
		}
	}
}
