package com.mivorio.dev894708.app1061107;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset (uri relative to the playlist's folder), a remote file,
 * or a live stream. Parcelable, because screens keep it in bundles and hand it to services.
 */
public class AudioItem implements Parcelable {

	/** Track kind, written in the `_track_types` arrays as asset, remote_file, live_stream or feed. */
	public enum SourceType {
		ASSET, REMOTE_FILE, LIVE_STREAM, FEED;

		public boolean isLiveStream() {
			return this == LIVE_STREAM;
		}

		static SourceType fromEntry(String entry) {
			return valueOf(entry.trim().toUpperCase(Locale.US));
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, SourceType.ASSET);

	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public String uri;
	public SourceType type;

	public AudioItem(String uri, String title, String description, SourceType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The shared "no item": it has no uri, so it is the same as no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem first, AudioItem second) {
		return first == second || (first != null && first.isSameAs(second));
	}

	public boolean isSameAs(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri) && type == other.type
				&& (title == null ? other.title == null : title.equals(other.title));
	}

	/** A public link, worth adding to shared text. */
	public boolean isRemote() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	public boolean isDownloadable() {
		return type == SourceType.REMOTE_FILE;
	}

	public boolean isAsset() {
		return type == SourceType.ASSET;
	}

	/* ****************************************************************************************** */
	/* Parcelable                                                                                 */
	/* ****************************************************************************************** */

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), SourceType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(type.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}
}
