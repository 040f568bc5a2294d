/*
 * Drives the Audio616559 screen through its track list, player strip, options menu and context
 * menu, and checks each action against the shared player, the download cache and the intents the
 * screen starts. Each click on a row or strip button is followed by deliver() before anything is
 * read, so the player has acted before the strip and rows are checked. The player and cache
 * outlive a screen, so a screen built again with open() reads their shuffle, repeat and playlist
 * back. The list's fourth row is the remote track used by the share and cache tests.
 */
package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.PendingIntent;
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
 * Audio616559 as the app runs it: bound to a running AudioService and AudioCacheService, whose
 * started intents the test hands on (the host would).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616559Test extends ScreenTestSupport<Audio616559> {
	/**
	 * Address of the remote row; its share text carries it after the title, which a local track's
	 * share text does not.
	 */
	private static final String REMOTE = "https://example.com/audio/remote_tone.ogg";

	public Audio616559Test() {
		// The 1000 is what the strip turns into a total of 0:01 once a track plays.
		super(Audio616559.class, 1000);
	}

	@Test
	public void listsTheTracksPlaysATappedOneAndFollowsThePlayer() {
		assertEquals("Low tone", text(row(0), R.id.row_title));
		assertEquals("Remote tone", text(row(3), R.id.row_title));
		assertEquals(app.getString(R.string.no_track), text(strip(), R.id.track_title));

		// Row 2 is High tone, and deliver() lets the player act on the click before the strip and
		// row state are checked.
		row(2).performClick();
		deliver();
		assertTrue(player.isPlaying());
		assertEquals("High tone", text(strip(), R.id.track_title));
		assertEquals("0:01", text(strip(), R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_state).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		deliver();
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		// Next from High tone, the third row, goes on to the fourth, Remote tone, even while the
		// player is paused.
		screen.findViewById(R.id.next).performClick();
		deliver();
		assertEquals("Remote tone", text(strip(), R.id.track_title));

		// share what is playing, and a track from its context menu
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Remote tone " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		// Row 1 is a local track, so its share text is just the title.
		pick(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Middle tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shuffleAndRepeatToggleAndStaySetForTheNextScreen() {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		// Two clicks from the start reach ALL_TRACKS; one more, on the reopened screen, turns
		// repeat off.
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

		// The new screen reads the modes back from the player, so its menu items come up checked.
		screen = open();
		assertTrue(screen.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(screen.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
	}

	/** This screen lets the file's own title tag stand for the track's title; with no track to look up, it says so. */
	@Test
	public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
		DataSource file = asset("Audio616559/low.wav");
		// The title tag given for this asset becomes the dialog's title in place of the item's own
		// title.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		pick(0, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals("Tagged tone", text(info, R.id.title_text));
		// No artist tag was given, so its line is hidden, while the description still comes from
		// the item.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals("A short low tone", text(info, R.id.description_text));

		assertNoTrackInfo();
	}

	@Test
	public void setAsRingtoneReachesItsService() {
		// With write settings allowed and storage granted, no permission step comes first, so the
		// last started intent is the service's; the 1 is RingtoneManager.TYPE_RINGTONE.
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pick(1, R.string.audio_context_menu_ringtone);
		assertSetsSound(started.get(started.size() - 1), "Middle tone", "Audio616559", 1);
	}

	/** Download-and-play queues the file; once it is in, the player is told which list the track is of. */
	@Test
	public void aCacheActionOnARemoteTrackReachesTheDownloadCache() {
		pick(3, R.string.audio_cache_download_and_play);
		Intent download = assertQueued(REMOTE);
		// The download intent carries a PendingIntent to fire once the file is in; its saved
		// intent names row index 3 and the id of the player's current playlist.
		PendingIntent play = download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
		Intent command = shadowOf(play).getSavedIntent();
		assertEquals(3, command.getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertEquals(player.getPlaylist().id, command.getStringExtra(P + "extra.PLAYLIST_ID"));
	}
}
