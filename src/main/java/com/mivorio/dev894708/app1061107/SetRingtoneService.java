package com.mivorio.dev894708.app1061107;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound (extras AUDIO_ITEM, AUDIO_FOLDER
 * of an asset, RINGTONE_TYPE one of RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM).
 * It copies the asset, or the downloaded file of a remote track, to the shared sounds folder of
 * that type, adds the copy to the MediaStore as a sound of that type and sets it as the default.
 * It says so, or why not, in a toast and in the local broadcast RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
	static final String PREFIX = "com.mivorio.dev894708.app1061107.SetRingtoneService.";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String title = item.title != null && item.title.length() > 0 ? item.title : item.uri;
		try {
			RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, folder, type, title));
			finish("RINGTONE_SET", getString(R.string.ringtone_set, title));
		} catch (IOException | RuntimeException e) {
			finish("ERROR", getString(R.string.ringtone_not_set, title));
		}
	}

	/** The copy's MediaStore entry. */
	private Uri store(AudioItem item, String folder, int type, String title) throws IOException {
		String name = Uri.parse(item.uri).getLastPathSegment();
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
			: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title);
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		ContentResolver resolver = getContentResolver();
		try (InputStream in = open(item, folder)) {
			if (Build.VERSION.SDK_INT >= 29) {
				// Shared folders are written through the MediaStore.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
				Uri sound = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				try (OutputStream out = resolver.openOutputStream(sound)) {
					copy(in, out);
				}
				return sound;
			}
			File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				copy(in, out);
			}
			values.put(MediaStore.MediaColumns.DATA, file.getPath());
			return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getPath()), values);
		}
	}

	/** The asset, or the file the download cache keeps for a remote track (none for a live stream). */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		String path = AudioService.downloadedFile(item.uri);
		if (path == null) {
			throw new FileNotFoundException(item.uri);
		}
		return new FileInputStream(path);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int count; (count = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, count);
		}
	}

	private void finish(String result, final String message) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
