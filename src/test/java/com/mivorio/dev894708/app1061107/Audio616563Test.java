/*
 * Checks the Audio616563 screen against the shared player and cache: playback from rows and the
 * strip, shuffle and repeat kept for the next screen, the track info dialog for a tagged asset, a
 * missing asset, no item and a live stream, setting a notification sound after both permission
 * steps, and queuing a remote download. Clicks on rows and strip buttons are followed by deliver()
 * so the player has acted before views are read. Service intents the screen starts are read from
 * started rather than run. The item the track info dialog looks up is set through pendingItem
 * before showDialog.
 */
package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio616563 bound to a running AudioService and AudioCacheService, whose started intents the
 * test hands on as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616563Test extends ScreenTestSupport<Audio616563> {
	/**
	 * The remote row's address; here it names a wav file, and the share text carries it after the
	 * title.
	 */
	private static final String REMOTE = "https://example.com/audio/remote_tone.wav";

	public Audio616563Test() {
		// 2000 shows up as 0:02 in the strip once a track plays.
		super(Audio616563.class, 2000);
	}

	@Test
	public void listsTheTracksPlaysATappedOneAndFollowsThePlayer() {
		assertEquals("Low tone", text(row(0), R.id.row_title));
		assertEquals("Remote tone", text(row(3), R.id.row_title));
		assertEquals(app.getString(R.string.no_track), text(strip(), R.id.track_title));

		// Row 2 is High tone; previous from it, while paused, moves back to Middle tone.
		row(2).performClick();
		deliver();
		assertTrue(player.isPlaying());
		assertEquals("High tone", text(strip(), R.id.track_title));
		assertEquals("0:02", text(strip(), R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_state).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		deliver();
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		screen.findViewById(R.id.prev).performClick();
		deliver();
		assertEquals("Middle tone", text(strip(), R.id.track_title));

		// share what is playing, and a track from its context menu
		shadowOf(screen).clickMenuItem(R.id.share);
		// Middle tone is local, so sharing what plays gives just its title.
		assertEquals("Listening to Middle tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		pick(3, R.string.audio_context_menu_share);
		assertEquals("Listening to Remote tone " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shuffleAndRepeatStaySetForTheNextScreen() {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		// Two clicks from the start reach ALL_TRACKS; one more, on the reopened screen, turns
		// repeat off.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

		screen = open();
		assertTrue(screen.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(screen.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetOrWhatTheItemHolds() throws Exception {
		// Only an album tag is set, so the title and description come from the item and the artist
		// line is hidden.
		ShadowMediaMetadataRetriever.addMetadata(asset("Audio616563/middle.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

		pick(1, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals("Middle tone", text(info, R.id.title_text));
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("A short middle tone", text(info, R.id.description_text));

		// an asset that can't be opened shows the item's own texts
		screen.pendingItem = new AudioItem("missing.wav", "Lost tone", "Not bundled", AudioItem.SourceType.ASSET);
		screen.showDialog(3);
		info = trackInfo();
		// With nothing read from a file, both title and description are the ones the item was
		// built with.
		assertEquals("Lost tone", text(info, R.id.title_text));
		assertEquals("Not bundled", text(info, R.id.description_text));

		// with no item to look up, the wait ends with a message
		screen.pendingItem = null;
		assertNoTrackInfo();
	}

	@Test
	public void aLiveStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
		// A status page with nothing to serve; across two dialogs it is asked only once, so the
		// failed lookup is not repeated.
		try (StatusPage status = new StatusPage(null)) {
			AudioItem radio = new AudioItem(status.url("/stream"), "Radio", "On air", AudioItem.SourceType.LIVE_STREAM);
			for (int round = 0; round < 2; round++) {
				screen.pendingItem = radio;
				screen.showDialog(3);
				View info = trackInfo();
				assertEquals("Radio", text(info, R.id.title_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			}
			assertEquals(1, status.asked.get());
		}
	}

	@Test
	public void setAsNotificationSoundAsksForThePermissionsAndReachesTheService() {
		// Write settings denied, so the settings screen comes before the storage permission, after
		// which the service intent is the last one started.
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		pick(0, R.string.audio_context_menu_notification_sound);
		allowSettingsThenStorage(2);
		assertSetsSound(started.get(started.size() - 1), "Low tone", "Audio616563", RingtoneManager.TYPE_NOTIFICATION);
	}

	@Test
	public void aCacheActionOnARemoteTrackReachesTheDownloadCache() {
		pick(3, R.string.audio_cache_download);
		// Downloading the remote row leaves it queued in the cache.
		assertQueued(REMOTE);
	}
}
