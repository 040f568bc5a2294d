package com.mivorio.dev894708.app1061107;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, with a cursor, the shuffle and repeat modes and the metadata that its
 * file keeps. A screen and AudioService share one instance by reference. PlaylistExpander builds it,
 * PlaylistLoader writes it to an app-private file and reads it back.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	/** MANUAL is a skip asked for; TRACK_COMPLETED follows the end of a track, so ONE_TRACK repeats it. */
	public enum AdvanceReason {
		MANUAL, TRACK_COMPLETED
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	public String id;
	public String title;
	/** Asset sub-folder: an asset track is `folder + "/" + uri`. */
	public String folder;
	public String prefix;
	public String extension;
	public String filter;
	/** The screen that shows this list; the player's notification opens it. */
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/** The shuffled play order, as item indexes; followed only in SHUFFLE mode. */
	private int[] order;
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items) {
		this.id = id;
		this.items = items;
		order = new int[items.size()];
		for (int i = 0; i < order.length; i++)
			order[i] = i;
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getItemUri(int index) {
		return isValidIndex(index) ? items.get(index).uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Any int is accepted; one that is not a track's index leaves no current track. */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).isSameAs(item))
				return i;
		return -1;
	}

	public int indexOfUrl(String uri) {
		for (int i = 0; i < items.size(); i++)
			if (items.get(i).uri != null && items.get(i).uri.equals(uri))
				return i;
		return -1;
	}

	/**
	 * Moves the cursor to the next track in play order. After the last one the list starts over
	 * in ALL_TRACKS and ends (no current track) otherwise; a completed track repeats in ONE_TRACK.
	 */
	public void next(AdvanceReason reason) {
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
			return;
		int position = positionOf(currentIndex) + 1;
		if (position >= items.size())
			position = repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
		currentIndex = trackAt(position);
	}

	/** Moves the cursor back in play order; before the first track it goes round in ALL_TRACKS and stays otherwise. */
	public void previous() {
		int position = positionOf(currentIndex) - 1;
		if (position < 0)
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		currentIndex = trackAt(position);
	}

	/** A new random play order that starts with the current track. */
	public void shuffle() {
		Random random = new Random();
		for (int i = order.length - 1; i > 0; i--)
			swap(i, random.nextInt(i + 1));
		if (isValidIndex(currentIndex))
			swap(0, orderPosition(currentIndex));
	}

	public boolean hasSameOrder(Playlist other) {
		return other != null && Arrays.equals(order, other.order);
	}

	/** Same logical list: the same id. */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && id != null && id.equals(other.id);
	}

	/** This very list, or one with the same id and the same tracks in the same places. */
	public boolean matches(Object other) {
		if (other == this)
			return true;
		if (!(other instanceof Playlist) || !isSamePlaylist((Playlist) other) || ((Playlist) other).size() != size())
			return false;
		for (int i = 0; i < items.size(); i++)
			if (!AudioItem.areSame(items.get(i), ((Playlist) other).items.get(i)))
				return false;
		return true;
	}

	/** Debug hook; release builds check nothing. */
	public static void checkConsistency() {
	}

	/** True when an entry of the arrays is a feed, which only the screen's PlaylistManager can fetch. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		String[] types = context.getResources().getStringArray(typesRes);
		String[] files = context.getResources().getStringArray(filesRes);
		for (int i = 0; i < types.length && i < files.length; i++)
			if (AudioItem.SourceType.fromEntry(types[i]) == AudioItem.SourceType.FEED)
				return true;
		return false;
	}

	private int positionOf(int index) {
		if (!isValidIndex(index))
			return -1;
		return shuffleMode == ShuffleMode.SHUFFLE ? orderPosition(index) : index;
	}

	private int trackAt(int position) {
		if (!isValidIndex(position))
			return -1;
		return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
	}

	private int orderPosition(int index) {
		for (int position = 0; position < order.length; position++)
			if (order[position] == index)
				return position;
		return -1;
	}

	private void swap(int first, int second) {
		int index = order[first];
		order[first] = order[second];
		order[second] = index;
	}

	/* ****************************************************************************************** */
	/* PlaylistExpander                                                                           */
	/* ****************************************************************************************** */

	/**
	 * Builds a playlist from the four string-arrays of a screen (files, titles, descriptions,
	 * types). The screen fills it from resources without network; its PlaylistManager expands the
	 * arrays on a worker thread, fetching each feed entry and adding the feed's tracks.
	 */
	public static class PlaylistExpander {
		/** "Audio6165xx/playlist_…": the id, and the asset folder before the slash. */
		public String path;
		public String title;
		public String folder;
		public String prefix;
		public String extension;
		public String filter;
		public String ownerClassName;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final List<AudioItem> tracks = new ArrayList<>();
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean failed;
		private volatile boolean cancelled;
		private volatile HttpURLConnection connection;

		public PlaylistExpander(Context context) {
		}

		public PlaylistExpander(String id, String title) {
			path = id;
			this.title = title;
		}

		/** Adds the entries of the arrays without network; feed entries are left to expand. */
		public PlaylistExpander fromResources(Context context, int files, int titles, int descriptions, int types) {
			Resources res = context.getResources();
			add(res.getStringArray(files), res.getStringArray(titles), res.getStringArray(descriptions), res.getStringArray(types), false);
			return this;
		}

		/** Adds the entries, fetching and parsing each feed; runs on a worker thread. */
		public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			started = true;
			running = true;
			try {
				add(files, titles, descriptions, types, true);
			} finally {
				running = false;
			}
			return this;
		}

		/** The playlist, or null when a feed could not be read or the expansion was cancelled. */
		public Playlist build() {
			if (failed || cancelled)
				return null;
			Playlist playlist = new Playlist(path, new ArrayList<>(tracks));
			playlist.title = title;
			playlist.folder = folder;
			if (folder == null && path != null && path.indexOf('/') > 0)
				playlist.folder = path.substring(0, path.indexOf('/'));
			// A screen's path starts with its class name, so a list rebuilt by a manager still
			// finds the screen that owns it.
			playlist.ownerClassName = ownerClassName;
			if (ownerClassName == null && playlist.folder != null)
				playlist.ownerClassName = Playlist.class.getPackage().getName() + "." + playlist.folder;
			playlist.prefix = prefix;
			playlist.extension = extension;
			playlist.filter = filter;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == ShuffleMode.SHUFFLE)
				playlist.shuffle();
			return playlist;
		}

		public void cancel() {
			cancelled = true;
			HttpURLConnection current = connection;
			if (current != null)
				current.disconnect();
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return !started && !cancelled;
		}

		private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean fetchFeeds) {
			for (int i = 0; i < files.length && !cancelled && !failed; i++) {
				AudioItem.SourceType type = AudioItem.SourceType.fromEntry(types[i]);
				if (type != AudioItem.SourceType.FEED)
					tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
				else if (fetchFeeds)
					addFeed(files[i], titles[i], descriptions[i]);
			}
		}

		private void addFeed(String url, String feedTitle, String description) {
			try {
				HttpURLConnection feed = (HttpURLConnection) new URL(url).openConnection();
				connection = feed;
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				try (InputStream in = feed.getInputStream()) {
					copy(in, body);
				} finally {
					feed.disconnect();
					connection = null;
				}
				PlaylistParser.ParseResult result = new RssPlaylistParser().parse(new ByteArrayInputStream(body.toByteArray()),
						url, feedTitle, description, AudioItem.SourceType.REMOTE_FILE, null);
				failed = !result.complete;
				for (AudioItem track : result.tracks) {
					if (track.album == null)
						track.album = result.playlist.title;
					if (track.artist == null)
						track.artist = result.playlist.author;
					tracks.add(track);
				}
			} catch (IOException e) {
				failed = !cancelled;
			}
		}

		private void copy(InputStream in, OutputStream out) throws IOException {
			byte[] buffer = new byte[8192];
			for (int count; !cancelled && (count = in.read(buffer)) != -1; )
				out.write(buffer, 0, count);
		}
	}

	/* ****************************************************************************************** */
	/* PlaylistLoader                                                                             */
	/* ****************************************************************************************** */

	/**
	 * Writes a playlist, with the time of writing, to an app-private JSON file and reads it back.
	 * A missing file throws FileNotFoundException, an unreadable one IOException (and isFailed).
	 * The manager sets state to CANCELLED from the main thread to stop a read.
	 */
	public static class PlaylistLoader {
		public enum State {
			IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		public volatile State state = State.IDLE;
		/** Save time in ms, as stored in the file. */
		public long timestamp;

		private final Playlist playlist;
		private Playlist loaded;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String file) throws IOException {
			if (state == State.IDLE)
				state = State.LOADING;
			try {
				ByteArrayOutputStream content = new ByteArrayOutputStream();
				try (InputStream in = context.openFileInput(file)) {
					byte[] buffer = new byte[8192];
					for (int count; state != State.CANCELLED && (count = in.read(buffer)) != -1; )
						content.write(buffer, 0, count);
				}
				if (state == State.CANCELLED)
					return;
				JSONObject json = new JSONObject(content.toString("UTF-8"));
				loaded = fromJson(json);
				timestamp = json.getLong("timestamp");
				state = State.DONE;
			} catch (JSONException | IllegalArgumentException e) {
				state = State.FAILED;
				throw new IOException("Unreadable playlist file " + file, e);
			} catch (IOException e) {
				state = State.FAILED;
				throw e;
			}
		}

		public Playlist readPlaylist(Context context) {
			return loaded;
		}

		public void save(Context context, String file) throws IOException {
			state = State.SAVING;
			try (OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
				timestamp = System.currentTimeMillis();
				out.write(toJson(playlist).put("timestamp", timestamp).toString().getBytes("UTF-8"));
				state = State.DONE;
			} catch (JSONException e) {
				state = State.FAILED;
				throw new IOException(e);
			}
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isFailed() {
			return state == State.FAILED;
		}

		public boolean isLoading() {
			return state == State.LOADING;
		}

		public boolean isSaving() {
			return state == State.SAVING;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray tracks = new JSONArray();
			for (AudioItem item : playlist.items)
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title).put("description", item.description)
						.put("artist", item.artist).put("album", item.album).put("year", item.year).put("type", item.type.name()));
			JSONArray order = new JSONArray();
			for (int index : playlist.order)
				order.put(index);
			return new JSONObject().put("id", playlist.id).put("title", playlist.title).put("folder", playlist.folder)
					.put("prefix", playlist.prefix).put("extension", playlist.extension).put("filter", playlist.filter)
					.put("ownerClassName", playlist.ownerClassName).put("shuffleMode", playlist.shuffleMode.name())
					.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
					.put("order", order).put("tracks", tracks);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray tracks = json.getJSONArray("tracks");
			List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < tracks.length(); i++) {
				JSONObject track = tracks.getJSONObject(i);
				AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
						track.optString("description", null), AudioItem.SourceType.valueOf(track.getString("type")));
				item.artist = track.optString("artist", null);
				item.album = track.optString("album", null);
				item.year = track.optString("year", null);
				items.add(item);
			}
			Playlist playlist = new Playlist(json.optString("id", null), items);
			playlist.title = json.optString("title", null);
			playlist.folder = json.optString("folder", null);
			playlist.prefix = json.optString("prefix", null);
			playlist.extension = json.optString("extension", null);
			playlist.filter = json.optString("filter", null);
			playlist.ownerClassName = json.optString("ownerClassName", null);
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			JSONArray order = json.getJSONArray("order");
			for (int i = 0; i < playlist.order.length; i++)
				playlist.order[i] = order.getInt(i);
			playlist.setCurrentIndex(json.getInt("currentIndex"));
			return playlist;
		}
	}
}
