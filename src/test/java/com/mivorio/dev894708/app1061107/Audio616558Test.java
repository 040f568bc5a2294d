package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio616558 as the app runs it: bound to a running AudioService and AudioCacheService, whose
 * started intents the test hands on (the host would).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616558Test extends ScreenTestSupport<Audio616558> {
	private static final String REMOTE = "https://example.com/audio/remote_tone.ogg";

	public Audio616558Test() {
		super(Audio616558.class, 1000);
	}

	@Test
	public void listsItsTracksPlaysATappedOneAndSharesIt() {
		assertEquals("Low tone", text(row(0), R.id.row_title));
		assertEquals("Remote tone", text(row(3), R.id.row_title));

		row(1).performClick();
		deliver();
		assertTrue(player.isPlaying());
		assertEquals("Middle tone", player.getCurrentItem().title);
		assertEquals("Middle tone", text(strip(), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		screen.findViewById(R.id.pause).performClick();
		deliver();
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Middle tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		pick(3, R.string.audio_context_menu_share);
		assertEquals("Listening to Remote tone " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shuffleAndRepeatStaySetForTheNextScreen() {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

		screen = open();
		assertTrue(screen.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(screen.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	/** $17 shows an asset's tags, $18 an asset that isn't there, $19 toasts when no track waits. */
	@Test
	public void trackInfoOfAssets() throws Exception {
		DataSource file = asset("Audio616558/low.wav");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "sox");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

		pick(0, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals("Low tone", text(info, R.id.title_text));
		assertEquals("sox", text(info, R.id.artist_text));
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
		assertEquals("A short low tone", text(info, R.id.description_text));

		screen.pendingItem = new AudioItem("lost.wav", "Lost tone", "Not among the assets", AudioItem.SourceType.ASSET);
		screen.showDialog(3);
		info = trackInfo();
		assertEquals("Lost tone", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Not among the assets", text(info, R.id.description_text));

		screen.pendingItem = null;
		assertNoTrackInfo();
	}

	/** $16 shows a live stream's status page; a stream without one is not asked again. */
	@Test
	public void trackInfoOfALiveStream() throws Exception {
		try (StatusPage status = new StatusPage("<html><body>7,1,20,50,5,96,Band - Song</body></html>")) {
			AudioItem radio = new AudioItem(status.url("/stream"), "Radio", "On air", AudioItem.SourceType.LIVE_STREAM);
			screen.pendingItem = radio;
			screen.showDialog(3);
			View info = trackInfo();
			assertEquals("Radio" + LINE + LINE + "Band - Song", text(info, R.id.title_text));
			assertEquals(app.getString(R.string.metadata_status_online) + LINE + app.getString(R.string.metadata_current_listeners, 7, 5) + LINE
					+ app.getString(R.string.metadata_peak_listeners, 20) + LINE + app.getString(R.string.metadata_max_listeners, 50) + LINE
					+ app.getString(R.string.metadata_bitrate, 96), text(info, R.id.shoutcast_text));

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

	/** A ringtone waits for the system's settings page and the storage permission; an alarm sound is type 4. */
	@Test
	public void setAsRingtoneOrAlarmSoundReachesSetRingtoneService() {
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		pick(1, R.string.audio_context_menu_ringtone);
		allowSettingsThenStorage(1);
		assertSetsSound(started.get(started.size() - 1), "Middle tone", "Audio616558", 1);

		pick(2, R.string.audio_context_menu_alarm_sound);
		assertSetsSound(started.get(started.size() - 1), "High tone", "Audio616558", 4);
	}

	@Test
	public void aCacheActionOnTheRemoteTrackReachesTheDownloadCache() {
		pick(3, R.string.audio_cache_download);
		assertQueued(REMOTE);
	}
}
