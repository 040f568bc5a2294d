package com.mivorio.dev894708.app1061107;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file with an HTTP GET.
 */
public class DownloadHelper {

	public interface ProgressListener {
		void setTotalBytes(long totalBytes);
		// Bytes to arrive between two onProgress calls
		int getUpdateThreshold();
		// Returns true to stop the download
		boolean onProgress(long bytesSoFar);
	}

	/**
	 * Sends acceptHeader as Accept and refuses an answer that isn't 200 or whose content type is
	 * one of unacceptableMimeTypes. The body goes to a ".part" file beside toFile, which is renamed
	 * to toFile once complete. onProgress is called after every threshold of bytes and once at the
	 * end; when it returns true the download stops, the part file is deleted and this returns
	 * normally.
	 */
	public static void download(String fromUri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)new URL(fromUri).openConnection();
		try {
			if (acceptHeader != null) {
				connection.setRequestProperty("Accept", acceptHeader);
			}
			int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException(fromUri + ": " + code + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			if ((type != null) && (unacceptableMimeTypes != null)
					&& unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
				throw new IOException(fromUri + ": unacceptable content type " + type);
			}
			listener.setTotalBytes(connection.getContentLength());
			File partFile = new File(toFile.getPath() + ".part");
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(partFile);
			boolean complete = false;
			try {
				byte[] buffer = new byte[8192];
				long bytes = 0;
				long reported = 0;
				boolean stopped = false;
				int n;
				while (!stopped && ((n = in.read(buffer)) >= 0)) {
					out.write(buffer, 0, n);
					bytes += n;
					if (bytes - reported >= listener.getUpdateThreshold()) {
						reported = bytes;
						stopped = listener.onProgress(bytes);
					}
				}
				complete = !stopped && !listener.onProgress(bytes);
			} finally {
				out.close();
				in.close();
				if (!complete) {
					partFile.delete();
				}
			}
			if (complete && !partFile.renameTo(toFile)) {
				throw new IOException("Unable to write " + toFile);
			}
		} finally {
			connection.disconnect();
		}
	}
}
