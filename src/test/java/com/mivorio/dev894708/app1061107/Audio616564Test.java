/*
 * Drives the Audio616564 screen through the ScreenTestSupport helpers. It reads the rows and the
 * player strip, clicks rows, buttons, toolbar indicators and context-menu entries, then checks
 * what reaches the player, toasts, dialogs, started intents and the cache queue. After each click
 * that should change playback, deliver() runs before the player or the strip is checked. Shuffle
 * and repeat are checked again on a second screen from open(). Stream lookups go to a local
 * StatusPage whose answer and request count the test controls.
 */
package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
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
import org.robolectric.shadows.util.DataSource;

/**
 * Audio616564 bound to a running AudioService and AudioCacheService, whose started intents the
 * test hands on as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616564Test extends ScreenTestSupport<Audio616564> {
	/**
	 * URL of the fourth row (index 3, "Remote tone"); both the share text and the cache queue are
	 * expected to carry it unchanged.
	 */
	private static final String REMOTE = "https://example.com/audio/remote_tone.ogg";

	public Audio616564Test() {
		super(Audio616564.class, 2000);
	}

	@Test
	public void listsTheTracksPlaysATappedOneAndFollowsThePlayer() {
		// Rows are indexed from zero, so row(2) further down is "High tone".
		assertEquals("Low tone", text(row(0), R.id.row_title));
		assertEquals("Remote tone", text(row(3), R.id.row_title));
		assertEquals(app.getString(R.string.no_track), text(strip(), R.id.track_title));

		// The click only asks for playback, and deliver() passes on the started intents as the
		// system would. Without it, the player would not be playing yet when it is checked.
		row(2).performClick();
		deliver();
		assertTrue(player.isPlaying());
		assertEquals("High tone", text(strip(), R.id.track_title));
		// The strip shows the track's total length as minutes:seconds, two seconds for this tone.
		assertEquals("0:02", text(strip(), R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		// Only the tapped row's state marker is expected to be visible once its track plays.
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_state).getVisibility());

		// Pause and play share one spot: after pausing, play is shown and pause is gone.
		screen.findViewById(R.id.pause).performClick();
		deliver();
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void shuffleAndRepeatStaySetForTheNextScreen() {
		// A single click turns shuffle on, and the toast confirms it.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		// Two clicks on the repeat indicator move the repeat mode to ALL_TRACKS, which both the
		// toast and the player report.
		screen.findViewById(R.id.indicator_repeat).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

		// A new screen from open() must show the same modes as checked menu items, so the modes
		// outlive the screen that set them.
		screen = open();
		assertTrue(screen.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(screen.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	/** The tags the task reads reach the dialog (they were thrown away). */
	@Test
	public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
		// The shadow retriever keys metadata by data source, so these tags come back only when the
		// asset itself is read.
		DataSource file = asset("Audio616564/high.ogg");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "sox");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Placeholder sounds");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		// Opens row 2's context menu and picks track info. The description checked below comes
		// from the track, not from the retriever.
		pick(2, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals("High tone", text(info, R.id.title_text));
		assertEquals("sox", text(info, R.id.artist_text));
		assertEquals("Placeholder sounds", text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals("A short high tone", text(info, R.id.description_text));
		// Once the dialog is built, the track it was shown for is no longer pending.
		assertNull(screen.pendingTrack);
	}

	/**
	 * A stream's status page is shown; one that has none is remembered and not asked again (it
	 * never was); with no track to look up, a toast says so.
	 */
	@Test
	public void aLiveStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		// try-with-resources stops the status server before the final check, which needs no
		// stream.
		try (StatusPage status = new StatusPage("12,1,30,100,9,128,Band - Song")) {
			String url = status.url("/stream");
			AudioItem radio = new AudioItem(url, "Radio", "On air", AudioItem.SourceType.LIVE_STREAM);
			// showDialog(3) reads pendingTrack, so it is set before every call.
			screen.pendingTrack = radio;
			screen.showDialog(3);
			assertTrue(text(trackInfo(), R.id.title_text).endsWith("Band - Song"));

			// From here the status server has no page to give, so each lookup fails.
			status.page.set(null);
			// Two rounds: the first asks and finds nothing, the second must not ask at all. That
			// makes two requests in total together with the successful one above.
			for (int round = 0; round < 2; round++) {
				screen.pendingTrack = radio;
				screen.showDialog(3);
				View info = trackInfo();
				assertEquals("Radio", text(info, R.id.title_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			}
			assertEquals(2, status.asked.get());
			// The failed stream's URL is remembered in lastBadHtml, which is what keeps it from
			// being asked again.
			assertEquals(url, screen.lastBadHtml);
		}

		// With no track pending, showing track info yields only a toast.
		assertNoTrackInfo();
	}

	@Test
	public void ringtoneShareAndDownloadReachTheirServiceOrIntent() {
		// Write-settings access and storage permission are both granted so the ringtone entry goes
		// on to set the sound instead of asking for them.
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pick(1, R.string.audio_context_menu_ringtone);
		// The ringtone request is the last intent started, and it names the track, the screen and
		// the ringtone type.
		assertSetsSound(started.get(started.size() - 1), "Middle tone", "Audio616564", RingtoneManager.TYPE_RINGTONE);

		pick(3, R.string.audio_context_menu_share);
		// Share text is "Listening to", then the title, then the URL.
		assertEquals("Listening to Remote tone " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// download and play: the cache gets the play intent to send when the file is there
		pick(3, R.string.audio_cache_download_and_play);
		// The queued download intent must carry AUTOPLAY_INTENT, the play intent the cache sends
		// once the file is saved.
		assertTrue(assertQueued(REMOTE).hasExtra(P + "extra.AUTOPLAY_INTENT"));
	}
}
