package com.mivorio.dev894708.app1061107;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset (execute with its AssetFileDescriptor, which it closes).
 */
final class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {
	AssetInfoTask(Callback callback) {
		super(callback);
	}

	AssetInfoTask(TrackInfoListener listener) {
		super(listener);
	}

	@Override
	Object read(AssetFileDescriptor asset) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
			return new TrackInfo(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			release(retriever);
			try {
				asset.close();
			} catch (IOException e) {
				// the tags are read; nothing is lost
			}
		}
	}
}
