/*
 * Unit tests of Playlist and AudioItem. They step through tracks with next and previous under each
 * repeat and shuffle mode, and save and load through PlaylistLoader, telling a missing file from a
 * truncated one. A feed entry is fetched from a local HTTP server and expanded into tracks, and an
 * AudioItem makes a round trip through a Parcel. threeTracks builds the fixture of two asset
 * tracks and one remote file; walk records the index after each step.
 */
package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private static Playlist threeTracks() {
		// The path's first segment becomes the playlist's folder, which the load test reads back
		// as "Audio616560".
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio616560/playlist_test", "Test");
		// The four arrays are parallel: entry i of each describes track i.
		return expander.expand(new String[] { "a.ogg", "b.ogg", "https://example.com/c.mp3" }, new String[] { "A", "B", "C" },
				new String[] { "", "", "" }, new String[] { "asset", "asset", "remote_file" }).build();
	}

	/**
	 * Returns the current index after each of the given number of next calls; -1 shows the
	 * playlist ran past its end.
	 */
	private static int[] walk(Playlist playlist, int steps, Playlist.AdvanceReason reason) {
		int[] visited = new int[steps];
		for (int i = 0; i < steps; i++) {
			playlist.next(reason);
			visited[i] = playlist.getCurrentIndex();
		}
		return visited;
	}

	@Test
	public void nextAndPreviousFollowRepeatAndShuffleModes() {
		Playlist playlist = threeTracks();
		// Four manual steps give 0, 1, 2, then -1 past the last track, since no repeat mode is
		// set.
		assertArrayEquals(new int[] { 0, 1, 2, -1 }, walk(playlist, 4, Playlist.AdvanceReason.MANUAL));
		playlist.setCurrentIndex(0);
		// Without repeat, previous on the first track stays on 0.
		playlist.previous();
		assertEquals(0, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.previous();
		// With ALL_TRACKS, previous from 0 wraps round to the last index, 2.
		assertEquals(2, playlist.getCurrentIndex());
		assertArrayEquals(new int[] { 0, 1 }, walk(playlist, 2, Playlist.AdvanceReason.TRACK_COMPLETED));

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK replays the current track each time it completes.
		assertArrayEquals(new int[] { 1, 1 }, walk(playlist, 2, Playlist.AdvanceReason.TRACK_COMPLETED));
		// A manual next still moves on under ONE_TRACK, and past the end it gives -1, so ONE_TRACK
		// does not wrap.
		assertArrayEquals(new int[] { 2, -1 }, walk(playlist, 2, Playlist.AdvanceReason.MANUAL));

		// Shuffled: the order starts at the current track, visits each once, then goes round.
		Playlist shared = threeTracks();
		shared.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		shared.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		shared.setCurrentIndex(1);
		// Builds the shuffled order with the current track 1 at its head.
		shared.shuffle();
		int[] order = walk(shared, 3, Playlist.AdvanceReason.MANUAL);
		Set<Integer> seen = new HashSet<>();
		for (int index : order)
			seen.add(index);
		assertEquals(3, seen.size());
		// With ALL_TRACKS, the third step goes round to the head of the shuffled order, which is
		// the current track, 1.
		assertEquals(1, order[2]);
		// previous walks back along the shuffled order, not by index.
		shared.previous();
		assertEquals(order[1], shared.getCurrentIndex());
		shared.previous();
		// From order[1], two more steps back pass order[0] and reach the head of the order, 1,
		// which equals order[2].
		shared.previous();
		assertEquals(order[2], shared.getCurrentIndex());
		shared.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		// After switching to SEQUENTIAL, steps follow index order from the current 1: first 2,
		// then 0 by wrapping under ALL_TRACKS.
		assertArrayEquals(new int[] { 2, 0 }, walk(shared, 2, Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void savedPlaylistLoadsBackAndBadFilesAreToldApart() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = threeTracks();
		playlist.getItem(2).artist = "Artist";
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(2);
		// Shuffled after choosing track 2, so the saved file carries a shuffled order that
		// hasSameOrder compares after loading.
		playlist.shuffle();
		// Taken before save, so the timestamp written during save can be checked to be no earlier.
		long before = System.currentTimeMillis();
		Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
		saver.save(context, "test_playlist.json");

		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		// load reads the file first, and readPlaylist is called only after it returns.
		loader.load(context, "test_playlist.json");
		Playlist loaded = loader.readPlaylist(context);
		assertTrue(loader.timestamp >= before && loader.timestamp == saver.timestamp);
		assertTrue(loaded.matches(playlist) && loaded.hasSameOrder(playlist));
		assertEquals("Audio616560", loaded.folder);
		assertEquals(AudioItem.SourceType.REMOTE_FILE, loaded.getCurrentItem().type);
		assertEquals("Artist", loaded.getCurrentItem().artist);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, loaded.repeatMode);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
		// The loaded playlist's player state is Stopped.
		assertEquals(AudioService.PlaybackState.Stopped, loaded.playerState);

		try {
			new Playlist.PlaylistLoader().load(context, "missing_playlist.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
		try (OutputStream out = context.openFileOutput("bad_playlist.json", Context.MODE_PRIVATE)) {
			out.write("{\"tracks\": [".getBytes("UTF-8"));
		}
		Playlist.PlaylistLoader bad = new Playlist.PlaylistLoader();
		try {
			bad.load(context, "bad_playlist.json");
			fail();
		} catch (FileNotFoundException unexpected) {
			fail();
		} catch (IOException expected) {
			// A parse failure leaves the loader marked as failed.
			assertTrue(bad.isFailed());
		}
	}

	@Test
	public void feedEntriesAreFetchedAndParsedIntoTracks() throws Exception {
		String feed = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">"
				+ "<channel><title>Show</title><itunes:author>Host</itunes:author>"
				+ "<item><title>One</title><enclosure url=\"one.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>No audio</title></item>"
				+ "<item><title>Two</title><description>Second</description><enclosure url=\"http://example.com/two.mp3\"/></item>"
				+ "</channel></rss>";
		// Port 0 lets the system pick a free port; the second 0 asks for the default backlog.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves only /feed.xml; any other path, such as /gone.xml, gets the server's 404.
		server.createContext("/feed.xml", exchange -> {
			byte[] body = feed.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio616564/playlist_feed", "Feed");
			// The expander is pending before expand is called.
			assertTrue(expander.isPending());
			// The feed entry is replaced by its items with an enclosure, and the item without one
			// is dropped: 1 asset + 2 items = 3 tracks.
			Playlist playlist = expander.expand(new String[] { "intro.ogg", base + "/feed.xml" }, new String[] { "Intro", "Podcast" },
					new String[] { "", "From the feed" }, new String[] { "asset", "feed" }).build();
			assertEquals(3, playlist.size());
			// A relative enclosure URL is resolved against the feed's address, so one.mp3 becomes
			// base + "/one.mp3".
			assertEquals(base + "/one.mp3", playlist.getItemUri(1));
			AudioItem one = playlist.getItem(1);
			assertEquals("One", one.title);
			// The item has no description of its own, so it takes the entry's description from the
			// array; the second item keeps its own.
			assertEquals("From the feed", one.description);
			// Album and artist come from the channel's title and itunes:author.
			assertEquals("Show", one.album);
			assertEquals("Host", one.artist);
			assertTrue(one.isDownloadable() && one.isRemote());
			assertEquals("Second", playlist.getItem(2).description);
			// The owner is the class named by the path's first segment, in the app's package.
			assertEquals("com.mivorio.dev894708.app1061107.Audio616564", playlist.ownerClassName);

			Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Audio616564/playlist_feed", "Feed");
			// When no entry can be expanded, build returns null.
			assertNull(missing.expand(new String[] { base + "/gone.xml" }, new String[] { "Gone" }, new String[] { "" },
					new String[] { "feed" }).build());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void audioItemSurvivesAParcel() {
		AudioItem item = new AudioItem("http://example.com/live", "Live", "Radio", AudioItem.SourceType.LIVE_STREAM);
		item.artist = "Artist";
		item.year = "2019";
		Parcel parcel = Parcel.obtain();
		// writeParcelable records the class so readParcelable can find its creator through the
		// given class loader; setDataPosition(0) rewinds before reading.
		parcel.writeParcelable(item, 0);
		parcel.setDataPosition(0);
		AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
		assertTrue(copy.isSameAs(item) && copy.type.isLiveStream());
		assertEquals("Radio", copy.description);
		assertEquals("Artist", copy.artist);
		// The album was never set, and it comes back null.
		assertNull(copy.album);
		assertEquals("2019", copy.year);
		// Two empty items never count as the same.
		assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
	}
}
