/*
 * Robolectric tests that drive Audio616553 through its rows, menus and dialogs, then check the
 * player, the views or the intents the screen started. They cover playing and sharing a track, the
 * AutoPlayTrack extra leaving the current track alone, track info of assets and live streams, and
 * the sound and download actions.
 */
package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio616553 bound to a running AudioService and AudioCacheService; the test hands the player the
 * commands the screen starts, and keeps the other started intents.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616553Test extends ScreenTestSupport<Audio616553> {
	/**
	 * The address of row 3, which sharing that row appends to the text and its download action
	 * queues.
	 */
	private static final String REMOTE = "https://example.com/audio/remote_tone.ogg";

	public Audio616553Test() {
		super(Audio616553.class, 2000);
	}

	@Test
	public void showsItsTracksPlaysATappedOneAndSharesIt() {
		assertEquals("Low tone", text(row(0), R.id.row_title));
		assertEquals("Remote tone", text(row(3), R.id.row_title));

		row(2).performClick();
		// The click only starts a command; deliver() passes it on, so the playback checks come
		// after it.
		deliver();
		assertTrue(player.isPlaying());
		assertEquals("high.wav", player.getCurrentItem().uri);
		assertEquals("High tone", text(strip(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(row(2).isActivated());

		// The toolbar shares the playing track by title alone, while row 3's context menu adds the
		// remote address after the title.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to High tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		pick(3, R.string.audio_context_menu_share);
		assertEquals("Listening to Remote tone " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void theNotificationsAutoPlayTrackDoesNotInterruptThisList() {
		row(2).performClick();
		deliver();
		// AutoPlayTrack 0 points at the low tone, yet opening with it leaves high.wav playing, and
		// after a pause leaves it paused.
		Intent notification = new Intent(app, Audio616553.class).putExtra("AutoPlayTrack", 0);
		open(notification);
		assertTrue(player.isPlaying());
		assertEquals("high.wav", player.getCurrentItem().uri);

		// paused on this list, it stays paused
		screen.findViewById(R.id.pause).performClick();
		deliver();
		open(notification);
		assertTrue(player.isPaused());
		assertEquals("high.wav", player.getCurrentItem().uri);
	}

	@Test
	public void trackInfoOfAnAssetComesThroughTheScreensFragments() throws Exception {
		// TrackInfoListener: the tags a device's retriever reads from the asset
		DataSource low = asset("Audio616553/low.wav");
		ShadowMediaMetadataRetriever.addMetadata(low, MediaMetadataRetriever.METADATA_KEY_ARTIST, "espeak");
		ShadowMediaMetadataRetriever.addMetadata(low, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		// Only artist and album are tagged, so the year heading is hidden while the title and
		// description come from the row.
		pick(0, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals("Low tone", text(info, R.id.title_text));
		assertEquals("espeak", text(info, R.id.artist_text));
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
		assertEquals("A short low tone", text(info, R.id.description_text));
		// Showing the dialog uses up the pending item.
		assertNull(screen.pendingItem);

		// NoInfoRunnable: an asset that can't be opened shows its title and description
		screen.pendingItem = new AudioItem("gone.wav", "Gone tone", "Not shipped", AudioItem.SourceType.ASSET);
		screen.showDialog(3);
		info = trackInfo();
		assertEquals("Gone tone", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Not shipped", text(info, R.id.description_text));

		// ToastRunnable: no item to look up
		assertNoTrackInfo();
	}

	@Test
	public void aLiveStreamShowsItsStatusAndOneWithoutAStatusPageIsNotAskedAgain() throws Exception {
		// The body parses as 4 current listeners, status 1 (on air), peak 20, max 50, 3 unique and
		// 96 kbit/s; the title adds "Host - News" after a blank line, and current listeners show
		// as 4 with 3 unique.
		try (StatusPage status = new StatusPage("<html><body>4,1,20,50,3,96,Host - News</body></html>")) {
			screen.pendingItem = new AudioItem(status.url("/live"), "Talk radio", "News all day", AudioItem.SourceType.LIVE_STREAM);
			screen.showDialog(3);
			View info = trackInfo();
			assertEquals("Talk radio" + LINE + LINE + "Host - News", text(info, R.id.title_text));
			assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online) + LINE
					+ app.getString(R.string.metadata_current_listeners, 4, 3)));

			// the first stream has a status page, the second none
			status.page.set(null);
			// With the page gone, this stream shows only its title and no status heading in both
			// rounds.
			AudioItem silent = new AudioItem(status.url("/quiet"), "Quiet radio", null, AudioItem.SourceType.LIVE_STREAM);
			for (int round = 0; round < 2; round++) {
				screen.pendingItem = silent;
				screen.showDialog(3);
				info = trackInfo();
				assertEquals("Quiet radio", text(info, R.id.title_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
			}
			// The failed address is remembered, so the server is asked twice in all: once for
			// /live, once for /quiet.
			assertEquals(status.url("/quiet"), screen.lastBadHtml);
			assertEquals(2, status.asked.get());
		}
	}

	@Test
	public void soundsAndACacheActionReachTheirServices() {
		// Storage is granted so neither pick waits on it, and started is emptied so the two sound
		// intents sit at indexes 0 and 1.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		started.clear();
		pick(1, R.string.audio_context_menu_ringtone);
		pick(0, R.string.audio_context_menu_alarm_sound);
		// The ringtone choice carries RingtoneManager.TYPE_RINGTONE, which is 1.
		assertSetsSound(started.get(0), "Middle tone", "Audio616553", 1);
		// the alarm is the menu's group 3, and RingtoneManager's type 4
		assertSetsSound(started.get(1), "Low tone", "Audio616553", 4);

		// The download choice on row 3 queues the remote address with the cache service.
		pick(3, R.string.audio_cache_download);
		assertQueued(REMOTE);
	}
}
