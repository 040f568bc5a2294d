package com.mivorio.dev894708.app1061107;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status page of a live stream (execute with the stream's URL): the page
 * /7.html on the stream's host and port.
 */
final class PlaybackListener extends MetadataTask<String> {

	/** The stream has no status page (the server answered with an error). */
	static final int NO_STATUS_PAGE = -1;
	/** The server could not be reached; it may answer later. */
	static final int UNREACHABLE = -2;
	/** The page is not a Shoutcast status page. */
	static final int NOT_A_STATUS_PAGE = -3;

	/** The status of a stream, or why there is none. */
	interface AudioItemListener {
		/** The status, or ShoutcastInfo.empty() after onError. */
		void onResult(ShoutcastInfo info);

		void onError(String url, int code);
	}

	/** What a failed fetch delivers to a Callback. */
	static final class Failure {
		final String url;
		final int code;

		Failure(String url, int code) {
			this.url = url;
			this.code = code;
		}
	}

	PlaybackListener(Callback callback) {
		super(callback);
	}

	PlaybackListener(final AudioItemListener listener) {
		this(new Callback() {
			@Override
			public void onResult(Object result) {
				if (result instanceof ShoutcastInfo) {
					listener.onResult((ShoutcastInfo)result);
				} else {
					listener.onError(((Failure)result).url, ((Failure)result).code);
					listener.onResult(ShoutcastInfo.empty());
				}
			}
		});
	}

	@Override
	Object read(String streamUrl) {
		try {
			URL stream = new URL(streamUrl);
			HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			// Shoutcast serves the page only to browsers; other clients get the stream itself.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return new Failure(streamUrl, NO_STATUS_PAGE);
				}
				// The page is a short line; a server that sends its stream instead is cut off.
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				try (InputStream in = connection.getInputStream()) {
					byte[] buffer = new byte[1024];
					for (int count; (count = in.read(buffer)) != -1 && page.size() < 8192; ) {
						page.write(buffer, 0, count);
					}
				}
				ShoutcastInfo info = ShoutcastInfo.parse(page.toString("UTF-8"));
				return info != null ? info : new Failure(streamUrl, NOT_A_STATUS_PAGE);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			return new Failure(streamUrl, UNREACHABLE);
		}
	}
}
