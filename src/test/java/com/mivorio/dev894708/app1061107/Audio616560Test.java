/*
 * Exercises the Audio616560 screen end to end: playback from the list and strip, seeking with the
 * bar, shuffle and repeat, the track info dialog for assets and live streams, ringtone and alarm
 * setting, scrolling to the current track, the download cache index and download-and-play.
 * Services the screen starts do not run by themselves; tests take their intents out of started and
 * run them with Robolectric.buildService and onHandleIntent in the order the host would, then call
 * deliver() or idle() so results reach the screen. The player and cache objects outlive a screen,
 * which is why a screen made again with open() sees their state.
 */
package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;

/**
 * Audio616560 as the app runs it: bound to a running AudioService and AudioCacheService, whose
 * started intents the test hands on (the host would).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616560Test extends ScreenTestSupport<Audio616560> {

	public Audio616560Test() {
		// 1000 is the span the strip shows as 0:01, and the one the seek test lays the bar out
		// against.
		super(Audio616560.class, 1000);
	}

	@Test
	public void listsTheTracksPlaysATappedOneAndFollowsThePlayer() {
		assertEquals("Low tone", text(row(0), R.id.row_title));
		assertEquals("Remote tone", text(row(3), R.id.row_title));
		assertEquals(app.getString(R.string.no_track), text(strip(), R.id.track_title));

		// Row 1 is Middle tone; deliver() lets the player take the click before the strip, buttons
		// and row are checked.
		row(1).performClick();
		deliver();
		assertTrue(player.isPlaying());
		assertEquals("Middle tone", text(strip(), R.id.track_title));
		assertEquals("0:01", text(strip(), R.id.time_total));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// The playing row is marked both by its activated state and by a visible row_state view.
		assertTrue(row(1).isActivated());
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_state).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		deliver();
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		// Paused, the row's state mark turns INVISIBLE rather than GONE.
		assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_state).getVisibility());

		// share what is playing, and a track from its context menu
		shadowOf(screen).clickMenuItem(R.id.share);
		// Middle tone is local, so the share text has no address after it.
		assertEquals("Listening to Middle tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		pick(3, R.string.audio_context_menu_share);
		assertEquals("Listening to Remote tone https://example.com/audio/remote_tone.ogg",
				shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void draggingTheSeekBarSeeksThePlayer() {
		row(1).performClick();
		deliver();
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// Robolectric gives the bar no size; laying it out with 1000 pixels between its paddings
		// makes each pixel one unit of the 1000, so a touch 600 pixels in should land at position
		// 600.
		bar.layout(0, 0, 1000 + bar.getPaddingLeft() + bar.getPaddingRight(), 40);
		// A down and an up at the same spot, 600 pixels past the left padding, with no move in
		// between.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + 600, 20, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getPaddingLeft() + 600, 20, 0));
		// Lets posted work run so the seek has reached the player before its position is read.
		idle();
		assertEquals(600, player.getPosition());
	}

	@Test
	public void shuffleAndRepeatToggleAndStaySetForTheNextScreen() {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// One click from the start gives ONE_TRACK; on the reopened screen the next click gives
		// ALL_TRACKS and the one after gives OFF, so repeat cycles through three states.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());

		// A fresh screen reads shuffle and repeat from the player, so its menu shows both as
		// checked.
		screen = open();
		assertTrue(screen.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(screen.toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.OFF, player.getRepeatMode());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
		// what a device's retriever reads from the file's Vorbis comments
		DataSource file = asset("Audio616560/low.ogg");
		// No title tag is set, so the title falls back to the item's Low tone while artist and
		// year come from the tags.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "sox");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		pick(0, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals("Low tone", text(info, R.id.title_text));
		assertEquals("sox", text(info, R.id.artist_text));
		// Without an album tag that line is hidden, and an asset has no stream status, so the
		// shoutcast heading is hidden too.
		assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
		assertEquals("A short low tone", text(info, R.id.description_text));
	}

	@Test
	public void aLiveStreamShowsItsStatusPageAndOneWithoutIsNotAskedAgain() throws Exception {
		// From this page the first field, 12, and the fifth, 9, fill the listeners line, the
		// sixth, 128, fills the bitrate, and everything after the sixth comma, its own comma kept,
		// is the song shown under the station title.
		try (StatusPage status = new StatusPage("<html><body>12,1,30,100,9,128,Band - Song, live</body></html>")) {
			AudioItem radio = new AudioItem(status.url("/stream"), "Radio", "On air", AudioItem.SourceType.LIVE_STREAM);
			// pendingItem is the item the dialog looks up when it is shown.
			screen.pendingItem = radio;
			screen.showDialog(3);
			View info = trackInfo();
			// Station title, a blank line, then the song from the status page.
			assertEquals("Radio" + LINE + LINE + "Band - Song, live", text(info, R.id.title_text));
			assertTrue(text(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 12, 9) + LINE));
			assertTrue(text(info, R.id.shoutcast_text).endsWith(app.getString(R.string.metadata_bitrate, 128)));

			// With the page gone the lookup fails; across two more dialogs the server is asked
			// once more, for a total of two with the first.
			status.page.set(null);
			for (int round = 0; round < 2; round++) {
				screen.pendingItem = radio;
				screen.showDialog(3);
				info = trackInfo();
				assertEquals("Radio", text(info, R.id.title_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			}
			assertEquals(2, status.asked.get());
		}
	}

	@Test
	public void setAsRingtoneAsksForThePermissionsAndMakesTheSoundTheDefault() throws Exception {
		// Gives MediaStore a fake provider so the service's writes to it have a provider to reach.
		Robolectric.setupContentProvider(FakeMediaProvider.class, MediaStore.AUTHORITY);
		// Write settings denied, so the screen has to send the user to the system settings screen
		// before anything else.
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		pick(0, R.string.audio_context_menu_ringtone);

		// first the system settings screen, then the storage permission
		allowSettingsThenStorage(1);

		runRingtoneService();
		assertEquals(app.getString(R.string.ringtone_set, "Low tone"), ShadowToast.getTextOfLatestToast());
		// The default ringtone now points at a copy whose bytes equal the bundled asset's.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		try (InputStream copy = app.getContentResolver().openInputStream(sound); InputStream asset = app.getAssets().open("Audio616560/low.ogg")) {
			assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
		}

		// a remote track has a file only once it is downloaded
		pick(3, R.string.audio_context_menu_alarm_sound);
		// The remote track has no file, so nothing changes: the ringtone stays the earlier sound
		// and no alarm sound is set.
		runRingtoneService();
		assertEquals(app.getString(R.string.ringtone_not_set, "Remote tone"), ShadowToast.getTextOfLatestToast());
		assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
	}

	/** Runs SetRingtoneService on the last intent that started it. */
	private void runRingtoneService() {
		// Taking the last intent out of started keeps a later call from running it again; the
		// assert fails when the last start was some other service.
		Intent intent = started.remove(started.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		// onHandleIntent runs on the test thread, so the work is done when it returns; idle() then
		// lets the toast it posts be shown.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		idle();
	}

	/** The playing row comes to the top of the list; with no current track, a toast. */
	@Test
	public void goToCurrentTrackBringsThePlayingRowToTheTop() {
		// With nothing playing, this first click only shows the no-current-track toast.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

		row(2).performClick();
		deliver();
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// A list 720 wide and one row tall holds a single row, so showing row 2 means scrolling.
		int oneRow = View.MeasureSpec.makeMeasureSpec(row(0).getHeight(), View.MeasureSpec.EXACTLY);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), oneRow);
		list.layout(0, 0, 720, row(0).getHeight());
		// Measuring and laying out again after the click applies the scroll the menu item asked
		// for, which findFirstVisibleItemPosition then reads.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), oneRow);
		list.layout(0, 0, 720, list.getMeasuredHeight());
		assertEquals(2, ((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition());
		// Only the first click's toast was shown; the second, with a track playing, shows none.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	/** Opened with the cache bound, the screen restarts a download left queued and unpins a track whose file is gone. */
	@Test
	public void theScreenBringsTheCacheIndexInLineWhenItOpens() throws Exception {
		bringsTheIndexInLine(false);
	}

	/** On a cold start the index is on disk only: once the cache has loaded it, the screen brings it in line. */
	@Test
	public void aScreenOpenedOnAColdStartBringsTheIndexInLineOnceItHasLoaded() throws Exception {
		bringsTheIndexInLine(true);
	}

	/** The index holds the remote track QUEUED and the first row pinned with its file gone; a screen is opened (fromDisk: after a cold start). */
	private void bringsTheIndexInLine(boolean fromDisk) throws Exception {
		String remote = "https://example.com/audio/remote_tone.ogg";
		// The uri of the first row, Low tone, read from the list's adapter.
		String low = ((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(0).uri;
		// Marks the remote track queued with no download running, points the first row's cache
		// path at a file that does not exist, and pins that row.
		cache.cacheMap.setState(remote, CacheItem.CacheState.QUEUED);
		cache.cacheMap.setPath(low, new File(app.getCacheDir(), "gone.ogg").getPath());
		cache.setPinned(low, true);
		if (fromDisk) {
			// Writes the index to audio_cache.dat so that coldStart() leaves it on disk only.
			cache.cacheMap.save(app.getFileStreamPath("audio_cache.dat"));
			coldStart();
		}
		// Drops intents started during setup, so take() sees only those of the screen opened next.
		started.clear();

		screen = open();
		if (fromDisk) {
			// The new screen starts an AudioCacheLoader; running it and then idle() puts the index
			// from disk back into the cache.
			Intent load = take(AudioCacheLoader.class);
			Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
			idle();
		}
		// The requeue may not be done when open() or the loader returns, so this polls up to 300
		// times at 10 ms, about three seconds, before checking.
		for (int i = 0; i < 300 && !cache.isQueued(remote); i++) {
			Thread.sleep(10);
		}
		deliver();
		// The pin is dropped because the row's file is gone, and the remote track is queued for
		// download again.
		assertFalse(cache.getItem(low).pinned);
		assertQueued(remote);
	}

	/** Takes the first started intent of the service. */
	private Intent take(Class<?> service) {
		// findFirst().get() throws when no intent of that service was started, which fails the
		// test; remove(Object) then takes out that same first match.
		Intent intent = started.stream().filter(i -> i.getComponent().getClassName().equals(service.getName())).findFirst().get();
		started.remove(intent);
		return intent;
	}

	@Test
	public void aCacheActionOnARemoteTrackReachesTheDownloadCache() {
		pick(3, R.string.audio_cache_download);
		assertQueued("https://example.com/audio/remote_tone.ogg");
	}

	/** The player holds another list: the screen saves its own, which the autoplay PLAY has the manager load. */
	@Test
	public void downloadAndPlayPlaysTheTrackWhileThePlayerHoldsAnotherList() throws Exception {
		// Port 0 lets the system pick a free loopback port; the handler answers with 100 zero
		// bytes as audio/wav and a matching length, so the download can finish.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/tone.wav", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 100);
			exchange.getResponseBody().write(new byte[100]);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.wav";
			// The added query makes the address differ from every row, so the player ends up
			// holding a list other than the screen's.
			player.onStartCommand(new Intent(P + "audio.action.URL", Uri.parse(url + "?other")), 0, 1);
			deliver();
			assertTrue(player.isPlaying());
			((AudioListAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(3).uri = url;
			pick(3, R.string.audio_cache_download_and_play);
			// The first playlist manager intent saves the screen's list; it is run before the
			// download so the list exists when LOAD reads it.
			Intent save = take(Audio616560_PlaylistManager.class);
			Robolectric.buildService(Audio616560_PlaylistManager.class, save).create().get().onHandleIntent(save);
			// the download ends, and the cache fires the autoplay PLAY, which waits for the manager's LOAD
			Intent download = take(FileDownloader.class);
			Robolectric.buildService(FileDownloader.class, download).create().get().onHandleIntent(download);
			deliver();
			Intent load = take(Audio616560_PlaylistManager.class);
			// Running the LOAD lets the player take the saved list and play row 3.
			Robolectric.buildService(Audio616560_PlaylistManager.class, load).create().get().onHandleIntent(load);
			deliver();
			assertTrue(player.isPlaying());
			// Played from the downloaded file rather than streamed, and under the plain address
			// without the query.
			assertFalse(player.isStreaming());
			assertEquals(url, player.getCurrentItem().uri);
			assertEquals("Remote tone", text(strip(), R.id.track_title));
		} finally {
			// stop(0) closes the server at once, even when an assert has failed.
			server.stop(0);
		}
	}
}
