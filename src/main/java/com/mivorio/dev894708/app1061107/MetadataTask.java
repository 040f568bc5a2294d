package com.mivorio.dev894708.app1061107;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A look-up of what a track holds (its tags, or a live stream's status), run off the main thread.
 * The result reaches the callback on the main thread, so it may show a dialog; a cancelled task
 * delivers nothing.
 */
abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

	/** The result: a TrackInfo or ShoutcastInfo, anything else when the look-up failed. */
	interface Callback {
		void onResult(Object result);
	}

	private final Callback callback;

	MetadataTask(Callback callback) {
		this.callback = callback;
	}

	/** Tags for a TrackInfoListener, which gets null when there are none. */
	MetadataTask(final TrackInfoListener listener) {
		this(new Callback() {
			@Override
			public void onResult(Object result) {
				listener.onTrackInfo(result instanceof TrackInfo ? (TrackInfo)result : null);
			}
		});
	}

	/** Runs on the worker thread. */
	abstract Object read(P source);

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			// the task holds nothing more of it
		}
	}

	@Override
	@SafeVarargs
	protected final Object doInBackground(P... sources) {
		return read(sources[0]);
	}

	@Override
	protected final void onPostExecute(Object result) {
		callback.onResult(result);
	}
}
