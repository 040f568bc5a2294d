package com.mivorio.dev894708.app1061107;

import android.media.MediaMetadataRetriever;

/**
 * The tags a track's file holds; each has* tells whether the file has that tag.
 */
final class TrackInfo {
	String title;
	String artist;
	String album;
	String year;
	/** MediaMetadataRetriever reads no comment tag, so a file never gives one. */
	String comment;
	boolean hasTitle;
	boolean hasArtist;
	boolean hasAlbum;
	boolean hasYear;
	boolean hasComment;

	/** The tags of the file the retriever has open. */
	TrackInfo(MediaMetadataRetriever retriever) {
		title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
		artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		hasTitle = title != null;
		hasArtist = artist != null;
		hasAlbum = album != null;
		hasYear = year != null;
	}
}
