/*
 * Robolectric tests of Audio616558, whose list comes from Audio616558_PlaylistManager. The
 * overridden open plays the manager's part: it stores a list built from the resource arrays as
 * current and broadcasts PLAYLIST_LOADED, and answer() sends the manager's other broadcasts the
 * same way. The tests cover expanding and refreshing the feed, playing, pausing and sharing,
 * shuffle and repeat surviving a new screen, track info, sound settings behind permissions and a
 * download action.
 */
package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;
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

	/** The list names a feed, so the screen asks its manager for it; the manager answers with the list it saved before. */
	@Override
	protected Audio616558 open(Intent launch) {
		// The list is made current before PLAYLIST_LOADED goes out, so the screen finds it when it
		// reacts to the broadcast.
		Audio616558 opened = super.open(launch);
		Audio616558_PlaylistManager.setCurrentPlaylist(managersList(false));
		answer("PLAYLIST_LOADED");
		return opened;
	}

	/** The manager's list: the arrays' tracks, then the feed's episodes once it has fetched them. */
	private Playlist managersList(boolean withEpisodes) {
		// Four parallel arrays give each track's file, title, description and type, one track per
		// row in array order.
		Playlist.PlaylistExpander list = new Playlist.PlaylistExpander("Audio616558/playlist_1061107_894708_616558", null).fromResources(app,
				R.array.Audio616558_track_files, R.array.Audio616558_track_titles, R.array.Audio616558_track_descriptions, R.array.Audio616558_track_types);
		if (withEpisodes) {
			// The episodes follow the four array tracks, so the expanded list has six rows and
			// Episode 2 is row 5; new String[2] leaves both without a description.
			list.expand(new String[] {"https://example.com/audio/episode1.mp3", "https://example.com/audio/episode2.mp3"},
					new String[] {"Episode 1", "Episode 2"}, new String[2], new String[] {"remote_file", "remote_file"});
		}
		return list.build();
	}

	/** The manager's broadcast. */
	private void answer(String broadcast) {
		// The action is the manager's preferences identifier plus ".broadcast." and the name, sent
		// locally with the default category.
		Intent answer = new Intent(Audio616558_PlaylistManager.PREFS_IDENTIFIER + ".broadcast." + broadcast);
		LocalBroadcastManager.getInstance(app).sendBroadcast(answer.addCategory(Intent.CATEGORY_DEFAULT));
		deliver();
	}

	/** The refresh: with no saved list the manager expands the arrays, and the refresh item has it expand them again. */
	@Test
	public void theManagerExpandsTheFeedAndTheRefreshItemExpandsItAgain() {
		// open() sent ACTION_LOAD first; row 1 is then played so the test can check that it
		// survives the expansion.
		assertEquals(Audio616558_PlaylistManager.ACTION_LOAD, started.get(0).getAction());
		row(1).performClick();
		deliver();

		// Without a saved list the screen asks the manager to expand, passing the track types
		// array, and keeps the refresh item's action view expanded until PLAYLIST_EXPANDED
		// arrives.
		answer("PLAYLIST_NOT_LOADED");
		Intent expand = lastStarted(Audio616558_PlaylistManager.class);
		assertEquals(Audio616558_PlaylistManager.ACTION_EXPAND, expand.getAction());
		assertEquals(R.array.Audio616558_track_types, expand.getIntExtra(Audio616558_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0));
		MenuItem refresh = screen.toolbar.getMenu().findItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		Playlist expanded = managersList(true);
		Audio616558_PlaylistManager.setCurrentPlaylist(expanded);
		answer("PLAYLIST_EXPANDED");
		assertFalse(refresh.isActionViewExpanded());
		assertEquals("Episode 2", text(row(5), R.id.row_title));
		// the player goes on with its track in the new list
		assertSame(expanded, player.getPlaylist());
		// The player keeps middle.wav and keeps playing, and row 1 stays marked.
		assertEquals("middle.wav", player.getCurrentItem().uri);
		assertTrue(player.isPlaying() && row(1).isActivated());

		// The refresh item starts the expansion again and shows the same busy view, which the next
		// PLAYLIST_EXPANDED collapses.
		shadowOf(screen).clickMenuItem(R.id.refresh);
		deliver();
		assertEquals(Audio616558_PlaylistManager.ACTION_EXPAND, lastStarted(Audio616558_PlaylistManager.class).getAction());
		assertTrue(refresh.isActionViewExpanded());
		answer("PLAYLIST_EXPANDED");
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void listsItsTracksPlaysATappedOneAndSharesIt() {
		assertEquals("Low tone", text(row(0), R.id.row_title));
		assertEquals("Remote tone", text(row(3), R.id.row_title));

		// Tapping row 1 plays the middle tone; pausing then swaps the pause button for the play
		// button.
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

		// The toolbar shares the current track by title alone, while row 3's context menu adds the
		// remote address.
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Middle tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		pick(3, R.string.audio_context_menu_share);
		assertEquals("Listening to Remote tone " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shuffleAndRepeatStaySetForTheNextScreen() {
		// Shuffle is turned on and repeat is clicked twice, which the toast shows has reached
		// repeat-all.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());

		// A fresh screen checks the menu items for both stored modes, and one more repeat click
		// from repeat-all turns repeat off.
		screen = open();
		assertTrue(screen.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(screen.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	/** TrackInfoListener shows an asset's tags, NoInfoRunnable an asset that isn't there, ToastRunnable toasts when no track waits. */
	@Test
	public void trackInfoOfAssets() throws Exception {
		DataSource file = asset("Audio616558/low.wav");
		// Only artist and album are tagged, so the year heading is hidden while title and
		// description come from the row.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "sox");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

		pick(0, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals("Low tone", text(info, R.id.title_text));
		assertEquals("sox", text(info, R.id.artist_text));
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
		assertEquals("A short low tone", text(info, R.id.description_text));

		// An asset that isn't shipped can't be read, so the dialog falls back to the item's title
		// and description and hides the artist.
		screen.pendingItem = new AudioItem("lost.wav", "Lost tone", "Not among the assets", AudioItem.SourceType.ASSET);
		screen.showDialog(3);
		info = trackInfo();
		assertEquals("Lost tone", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Not among the assets", text(info, R.id.description_text));

		screen.pendingItem = null;
		assertNoTrackInfo();
	}

	/** ItemListener shows a live stream's status page; a stream without one is not asked again. */
	@Test
	public void trackInfoOfALiveStream() throws Exception {
		// The body parses as 7 current listeners, status 1 (on air), peak 20, max 50, 5 unique and
		// 96 kbit/s with "Band - Song" on air; the status text lists online, current with unique
		// (7, 5), peak, max and bitrate, one per line.
		try (StatusPage status = new StatusPage("<html><body>7,1,20,50,5,96,Band - Song</body></html>")) {
			AudioItem radio = new AudioItem(status.url("/stream"), "Radio", "On air", AudioItem.SourceType.LIVE_STREAM);
			screen.pendingItem = radio;
			screen.showDialog(3);
			View info = trackInfo();
			assertEquals("Radio" + LINE + LINE + "Band - Song", text(info, R.id.title_text));
			assertEquals(app.getString(R.string.metadata_status_online) + LINE + app.getString(R.string.metadata_current_listeners, 7, 5) + LINE
					+ app.getString(R.string.metadata_peak_listeners, 20) + LINE + app.getString(R.string.metadata_max_listeners, 50) + LINE
					+ app.getString(R.string.metadata_bitrate, 96), text(info, R.id.shoutcast_text));

			// With the page gone the same stream shows only its title; the first failed request
			// marks the address, so the second round asks nothing and the server counts two
			// requests in all.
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
		// Write-settings is refused, so the ringtone pick has to go through
		// allowSettingsThenStorage before its intent is the last one started.
		setWriteSettings(AppOpsManager.MODE_ERRORED);
		pick(1, R.string.audio_context_menu_ringtone);
		allowSettingsThenStorage(1);
		assertSetsSound(started.get(started.size() - 1), "Middle tone", "Audio616558", 1);

		// The alarm needs no further grant after the ringtone's, so its intent is started straight
		// away.
		pick(2, R.string.audio_context_menu_alarm_sound);
		assertSetsSound(started.get(started.size() - 1), "High tone", "Audio616558", 4);
	}

	@Test
	public void aCacheActionOnTheRemoteTrackReachesTheDownloadCache() {
		// The download choice on row 3 queues the remote address with the cache.
		pick(3, R.string.audio_cache_download);
		assertQueued(REMOTE);
	}
}
