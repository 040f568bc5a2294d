package com.mivorio.dev894708.app1061107;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * IntentService runs one queued request at a time on a worker thread, while cancel requests arrive
 * in onStartCommand on the main thread.
 */
public class FileDownloader extends IntentService {

	/**
	 * Action used to cancel downloading of the file.
	 * <p />
	 * Parameters:    
	 * <ul>
	 * <li>{@link #EXTRA_FROM_URI}
	 * <li>{@link #EXTRA_TIMESTAMP}
	 * </ul>
	 * </p>
	 */
	public static final String ACTION_CANCEL = "com.mivorio.dev894708.app1061107.FileDownloader.action.CANCEL";
	
	/**
	 * Broadcast event name used when the download is cancelled.
	 * <p />
	 * Parameters:    
	 * <ul>
	 * <li>{@link #EXTRA_FROM_URI}
	 * </ul>
	 * </p>
	 */
	public static final String BROADCAST_CANCELLED = "com.mivorio.dev894708.app1061107.FileDownloader.broadcast.CANCELLED";
	
	/**
	 * Broadcast event name used when a download is starting.
	 * <p />
	 * Parameters:    
	 * <ul>
	 * <li>{@link #EXTRA_FROM_URI}
	 * <li>{@link #EXTRA_TO_PATH}
	 * </ul>
	 * </p>
	 */
	public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev894708.app1061107.FileDownloader.broadcast.DOWNLOADING";
	
	/**
	 * Broadcast event name used when a download is completed successfully. 
	 * <p />
	 * Parameters:    
	 * <ul>
	 * <li>{@link #EXTRA_FROM_URI}
	 * <li>{@link #EXTRA_TO_PATH}
	 * </ul>
	 * </p>
	 */
	public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev894708.app1061107.FileDownloader.broadcast.DOWNLOADED";
	
	/**
	 * Broadcast event name used to report download progress.
	 * <p />
	 * Parameters:    
	 * <ul>
	 * <li>{@link #EXTRA_FROM_URI}
	 * <li>{@link #EXTRA_PROGRESS_BYTES}
	 * <li>{@link #EXTRA_TOTAL_BYTES}
	 * </ul>
	 * </p>
	 */
	public static final String BROADCAST_PROGRESS = "com.mivorio.dev894708.app1061107.FileDownloader.broadcast.PROGRESS";
	
	/**
	 * Broadcast event name used to report download errors.
	 * <p />
	 * Parameters:    
	 * <ul>
	 * <li>{@link #EXTRA_FROM_URI}
	 * <li>{@link #EXTRA_ERROR_MESSAGE}
	 * </ul>
	 * </p>
	 */
	public static final String BROADCAST_ERROR = "com.mivorio.dev894708.app1061107.FileDownloader.broadcast.ERROR";

	/**
	 * Bundle key referencing a String value which holds the 
	 * path where the downloaded file should be stored.
	 */
	public static final String EXTRA_TO_PATH = "com.mivorio.dev894708.app1061107.extra.TO_PATH";
	
	/**
	 * Bundle key referencing an ArrayList<String> object which
	 * is set to the list of mime types that FileDownloader should
	 * consider unacceptable for the file being downloaded.
	 */
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev894708.app1061107.extra.UNACCEPTABLE_MIME_TYPES";

	/**
	 * Bundle key referencing a String value which holds an
	 * accept header for the downloaded file.
	 */
	public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev894708.app1061107.extra.ACCEPT_HEADER";

	/**
	 * Bundle key referencing a String value which holds the 
	 * URI of the downloaded file.
	 */
	public static final String EXTRA_FROM_URI = "com.mivorio.dev894708.app1061107.extra.FROM_URI";
	
	/**
	 * Bundle key referenceing a Boolean value which indicates whether
	 * to overwrite an existing file at the destination path.
	 */
	public static final String EXTRA_OVERWRITE = "com.mivorio.dev894708.app1061107.extra.OVERWRITE";

	/**
	 * Bundle key referencing a Long (timestamp) value which
	 * indicates when the request was made.
	 */
	public static final String EXTRA_TIMESTAMP = "com.mivorio.dev894708.app1061107.extra.TIMESTAMP";

	/**
	 * Bundle key referencing a Long value which reports
	 * the number of bytes that have been downloaded.
	 */
	public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev894708.app1061107.extra.PROGRESS_BYTES";

	/**
	 * Bundle key referencing a Long value which reports
	 * the total number of bytes to download.
	 */
	public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev894708.app1061107.extra.TOTAL_BYTES";
	
	/**
	 * Bundle key reporting a human-readable message about
	 * an error condition.
	 */
	public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev894708.app1061107.extra.ERROR_MESSAGE";

	/**
	 * Volatile because onHandleIntent writes these on the worker thread and onStartCommand reads
	 * or sets them on the main thread.
	 */
	private volatile String fromUri;
	private volatile long timestamp;
	private volatile boolean cancelRequested;
	/** URIs cancelled while queued: their jobs end CANCELLED without running, until a new request for the URI arrives. */
	private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * Replaced for each download. It stays null until the first download starts.
	 */
	volatile ProgressReporter progressReporter;

	LocalBroadcastManager broadcastManager;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Stopping the service also stops a running download: onProgress then returns true.
		cancelRequested = true;
		if (progressReporter != null)
			progressReporter.cancelled = true;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {				
		if (intent != null) {
			String action = intent.getAction();			
			if (action != null && action.equals(ACTION_CANCEL)) {	
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				// Zero means the cancel request carries no timestamp.
				long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
				
				boolean timestampOk = true;
				// The check applies only when both sides have a timestamp. For example, a cancel
				// at 100 against a job at 150 is ignored, and a cancel at 150 or later applies.
				if (timestamp != 0 && this.timestamp != 0) {
					if(timestamp < this.timestamp)
						timestampOk = false;					
				}
				
				// A cancel request older than the current job does not apply to it.
				// A request without a URI cancels the current job.
				if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampOk)) {					
					cancelRequested = true;
					if (progressReporter != null)
						progressReporter.cancelled = true;					
					// Reports the URI of the current job, not the one in the cancel request, which
					// may be null.
					broadcastCancelled(this.fromUri, intent);
				}				
				else // a cancel for another URI is kept for its queued job
					cancelledUris.add(fromUri);
			}
			else // a new request for a URI takes back an earlier cancel of it
				cancelledUris.remove(intent.getStringExtra(EXTRA_FROM_URI));
		}

		// Every intent, a cancel included, is still passed to IntentService and queued for
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; a new job starts uncancelled.
		if (ACTION_CANCEL.equals(intent.getAction()))
			return;
		cancelRequested = false;
		// Recorded before the download so that cancel requests can be matched against this job.
		fromUri = intent.getStringExtra(EXTRA_FROM_URI);		
		timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// Without the extra, an existing file is replaced.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
		// Cancelled while it was queued.
		if (cancelledUris.contains(fromUri)) {
			broadcastCancelled(fromUri, intent);
			return;
		}

		if (fromUri == null || toPath == null) {
			// The error may carry a null URI if FROM_URI was missing.
			broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		
		// A cancel during the download was reported cancelled when it arrived, so nothing more is
		// reported, even when a file was returned.
		if (cancelRequested) {
			return;
		}
		
		// Null means an error was already broadcast.
		if (toFile != null) {
			broadcastDownloaded(fromUri, toFile, intent);
		}
	}

	/**
	 * Returns the destination file, or null on failure. Throws IllegalArgumentException when a
	 * directory is given and no file name can be guessed.
	 */
	private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {					
		if (fromUri == null || toPath == null) {
			return null;	
		}
		
		File toFile = new File(toPath);
		
		// For a directory, the file name is guessed from the URI.
		if (toFile.isDirectory()) {
			String fileName = URLUtil.guessFileName(fromUri, null, null);
			if (fileName == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			toFile = new File(toFile, fileName);
		}
		
		// An existing file is reported as downloaded without any network access and without a
		// downloading broadcast.
		if (!overwrite && toFile.exists())
			return toFile;
	
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
		
		boolean success = false;
		try {
			// Keep the WiFi radio awake while the download runs.
			if (wifiLock != null) {
				// Not reference counted, so the single release below frees the lock however often
				// it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException ex) {
					// A failed lock is not fatal; the download goes ahead without it.
					ex.printStackTrace();
				}
			}
			
			String toPathFinal = toFile.getAbsolutePath();
			broadcastDownloading(fromUri, toPathFinal, requestIntent);
			// The intent is copied so the progress broadcasts keep the request's extras.
			progressReporter = new ProgressReporter(fromUri, new Intent(requestIntent));
			
			DownloadHelper.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressReporter);
			
			success = true;
		} catch (IOException ex) {
			ex.printStackTrace();
			
			broadcastError(fromUri, ex.getMessage(), requestIntent);
			toFile = null;
		} finally {
			if (wifiLock != null) {
				// Released only if held, because acquire may have failed or been skipped.
				if (wifiLock.isHeld()) {
					wifiLock.release();					
				}
			}
		}
		
		return success ? toFile : null;
	}

	private void broadcastDownloading(String fromUri, String toPath, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Request extras go in first, so the URI and path put below overwrite any same keys.
		if (requestIntent != null)
			intent.putExtras(requestIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, File toFile, Intent requestIntent) {
		String toPath = toFile.getAbsolutePath();
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastCancelled(String fromUri, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void broadcastError(String fromURI, String errorMessage, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);		
		if (requestIntent != null)
			intent.putExtras(requestIntent);
		intent.putExtra(EXTRA_FROM_URI, fromURI);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		broadcastManager.sendBroadcast(intent);
	}

	// Reports download progress; called on the service's worker thread.
	private final class ProgressReporter implements DownloadHelper.ProgressListener
	{
		private String fromUri;
		private long totalBytes;
		private Intent requestIntent;
		/**
		 * Set from the main thread by onStartCommand and onDestroy.
		 */
		volatile boolean cancelled;

		ProgressReporter(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			requestIntent = intent;
		}

		@Override
		public void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}

		/**
		 * For example, 100 MB total gives 5 MB, while 10 MB total gives 0.5 MB, so 2 MB is used.
		 * An unknown or zero total also gives 2 MB.
		 */
		@Override
		public int getUpdateThreshold() {
			// Determine update threshold. 5% or 2MB, whichever is greater.
			return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
		}	

		@Override
		public boolean onProgress(long progressBytes) {		
			// After cancellation no progress is broadcast, and the returned true reports the
			// cancel.
			if (!cancelled)
				broadcastProgress(fromUri, progressBytes, totalBytes, requestIntent);
			return cancelled;
		}
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (requestIntent != null)
			intent.putExtras(requestIntent);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);	
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		broadcastManager.sendBroadcast(intent);
	}
}
