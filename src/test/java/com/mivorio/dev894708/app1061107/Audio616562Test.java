/*
 * Checks the Audio616562 screen against the shared player and cache: tapping and pausing a row,
 * stepping back, keeping shuffle and repeat across screens, the track info dialog for tagged
 * assets, failing streams and no item, and the ringtone, share and download-and-play context
 * actions. Clicks on rows and strip buttons are followed by deliver() so the player has acted
 * before views are read. Service intents the screen starts are read back from started rather than
 * run. The item the track info dialog looks up is held in pendingTrackInfoItem.
 */
package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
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
 * Audio616562 bound to a running AudioService and AudioCacheService; the test hands on the intents
 * that start services, as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616562Test extends ScreenTestSupport<Audio616562> {
	/**
	 * Address of the remote row, which the share text carries after its title.
	 */
	private static final String REMOTE = "https://example.com/audio/remote_tone.ogg";

	public Audio616562Test() {
		// 2000 shows up as 0:02 in the strip once a track plays.
		super(Audio616562.class, 2000);
	}

	@Test
	public void listsTheTracksPlaysATappedOneAndFollowsThePlayer() {
		assertEquals("Low tone", text(row(0), R.id.row_title));
		assertEquals("Remote tone", text(row(3), R.id.row_title));
		assertEquals(app.getString(R.string.no_track), text(strip(), R.id.track_title));

		// Row 2 is High tone; the row is activated while it plays.
		row(2).performClick();
		deliver();
		assertTrue(player.isPlaying());
		assertEquals("High tone", text(strip(), R.id.track_title));
		assertEquals("0:02", text(strip(), R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(row(2).isActivated());

		screen.findViewById(R.id.pause).performClick();
		deliver();
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// Previous from High tone, the third row, moves back to Middle tone even while paused.
		screen.findViewById(R.id.prev).performClick();
		deliver();
		assertEquals("Middle tone", text(strip(), R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatStaySetForTheNextScreen() {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		// Two clicks from the start reach ALL_TRACKS.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

		// A fresh screen reads shuffle and repeat from the player, so both menu items come up
		// checked.
		screen = open();
		assertTrue(screen.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(screen.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	/** The tags of an asset, its title among them, fill the dialog. */
	@Test
	public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
		DataSource file = asset("Audio616562/low.wav");
		// The title tag replaces the item's title, the album tag fills the album line, and the
		// artist line stays hidden with no tag for it.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Deep tone");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

		pick(0, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals("Deep tone", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals("A short low tone", text(info, R.id.description_text));
	}

	/** A stream without a status page is asked once; no track to look up gives a toast. */
	@Test
	public void trackInfoFailuresAreNotRepeatedAndAreToldOf() throws Exception {
		// A status page with nothing to serve; across two dialogs it is asked only once, so a
		// failed stream lookup is not repeated.
		try (StatusPage status = new StatusPage(null)) {
			AudioItem radio = new AudioItem(status.url("/stream"), "Radio", "On air", AudioItem.SourceType.LIVE_STREAM);
			for (int round = 0; round < 2; round++) {
				screen.pendingTrackInfoItem = radio;
				screen.showDialog(3);
				View info = trackInfo();
				assertEquals("Radio", text(info, R.id.title_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			}
			assertEquals(1, status.asked.get());
		}

		// With no item to look up, the dialog gives way to the message assertNoTrackInfo checks
		// for.
		screen.pendingTrackInfoItem = null;
		assertNoTrackInfo();
	}

	@Test
	public void ringtoneShareAndDownloadReachTheirServiceOrIntent() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pick(1, R.string.audio_context_menu_ringtone);
		// Removing the service intent keeps the later started-intent checks on what the next picks
		// start.
		assertSetsSound(started.remove(started.size() - 1), "Middle tone", "Audio616562", RingtoneManager.TYPE_RINGTONE);

		pick(3, R.string.audio_context_menu_share);
		// Remote tone is shared with its address after the title.
		assertEquals("Listening to Remote tone " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// the bound cache downloads the track and then plays it through the player
		pick(3, R.string.audio_cache_download_and_play);
		Intent download = assertQueued(REMOTE);
		// The autoplay PendingIntent's saved intent is the player's play action for row 3, and it
		// carries a playlist load intent as an extra.
		Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
		assertEquals(player.getPlayAction(), play.getAction());
		assertEquals(3, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertNotNull(play.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT"));
	}
}
