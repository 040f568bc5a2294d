/*
 * Drives AudioService and SoundboardService under Robolectric by calling onStartCommand and idling
 * the main looper. ShadowMediaPlayer reports every source as 1000 ms long with no preparation
 * delay, so a track ends once the looper clock passes a second. The STATE_CHANGED and ERROR local
 * broadcasts are recorded as short strings in heard. drain() hands them over in order and empties
 * the list, so each assertion sees only what followed the previous drain. Playlists come from
 * tones(), and a cache map put in the static registry is removed again in finally.
 */
package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static final String P = "com.mivorio.dev894708.app1061107.";

	private final Application context = RuntimeEnvironment.getApplication();
	/** The broadcasts received, as "STATE_CHANGED Playing", "ERROR <message>", ... */
	private final List<String> heard = new ArrayList<>();

	@Before
	public void listen() {
		// MediaInfo(1000, 0): duration 1000 ms and preparation delay 0, which is why getDuration()
		// is 1000 and 1100 ms of idling ends a track.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
		filter.addAction(P + "broadcast.ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				// Strips the prefix and broadcast. from the action and appends the state, or the
				// error message if there is no state: "STATE_CHANGED Playing", "ERROR " plus the
				// text.
				String extra = intent.getStringExtra(P + "extra.STATE");
				heard.add(intent.getAction().substring((P + "broadcast.").length()) + " "
						+ (extra != null ? extra : intent.getStringExtra(P + "extra.ERROR_MESSAGE")));
			}
		}, filter);
	}

	/**
	 * Builds an asset playlist in which each file name is passed twice, with an empty string and
	 * type asset. The notification title shows the name serving as the title. Audio616560 is set
	 * as the owner, so the notification opens that screen.
	 */
	static Playlist tones(String... files) {
		String[] empty = new String[files.length];
		String[] types = new String[files.length];
		java.util.Arrays.fill(empty, "");
		java.util.Arrays.fill(types, "asset");
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test/playlist_tones", "Tones");
		expander.ownerClassName = P + "Audio616560";
		return expander.expand(files, files, empty, types).build();
	}

	static <T extends AudioService> T command(ServiceController<T> controller, String action, int track) {
		// TRACK_INDEX -1 goes with commands that pick no track. Idling afterwards delivers the
		// broadcasts posted to the main looper.
		controller.get().onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", track), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	private List<String> drain() {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> copy = new ArrayList<>(heard);
		heard.clear();
		return copy;
	}

	@Test
	public void playsPausesSkipsRewindsAndStopsAnAssetPlaylist() {
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();
		Playlist playlist = tones("tone.wav", "tone.wav");
		service.setPlaylist(playlist);

		// Playing track 0 gives Preparing then Playing, and puts up a foreground notification.
		command(controller, service.getPlayAction(), 0);
		assertEquals(List.of("STATE_CHANGED Preparing", "STATE_CHANGED Playing"), drain());
		assertTrue(service.isPlaying() && service.hasTrack());
		assertEquals(1000, service.getDuration());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("tone.wav", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE)));
		// The notification's content intent opens the owner screen with fromNotification set and
		// the playing index in AutoPlayTrack.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(P + "Audio616560", open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));
		assertEquals(0, open.getIntExtra("AutoPlayTrack", -1));

		command(controller, service.getPauseAction(), -1);
		assertEquals(List.of("STATE_CHANGED Paused"), drain());
		// With two tracks, skip moves from index 0 to 1, and rewind goes back to 0; each starts
		// the track over.
		command(controller, service.getSkipAction(), -1);
		assertEquals(List.of("STATE_CHANGED Preparing", "STATE_CHANGED Playing"), drain());
		assertEquals(1, playlist.getCurrentIndex());
		command(controller, service.getRewindAction(), -1);
		assertEquals(List.of("STATE_CHANGED Preparing", "STATE_CHANGED Playing"), drain());
		assertEquals(0, playlist.getCurrentIndex());
		// Stop leaves no track and ends both the foreground state and the service.
		command(controller, service.getStopAction(), -1);
		assertEquals(List.of("STATE_CHANGED Stopped"), drain());
		assertFalse(service.hasTrack());
		assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void trackEndsFollowTheRepeatModeAndFailuresStopWithAnError() {
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();
		Playlist playlist = tones("tone.wav", "missing.wav");
		// ONE_TRACK: when track 0 ends after 1000 ms, it is played again and the index stays 0.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		service.setPlaylist(playlist);
		command(controller, service.getPlayAction(), 0);
		drain();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(List.of("STATE_CHANGED Preparing", "STATE_CHANGED Playing"), drain());
		assertEquals(0, playlist.getCurrentIndex());

		// The next track is missing: it is tried again once, then the player stops and says why.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		// With repeat now OFF, track 0 ends and play moves to missing.wav. The two Preparing
		// states are the first try and the single retry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(List.of("STATE_CHANGED Preparing", "STATE_CHANGED Preparing", "STATE_CHANGED Stopped",
				"ERROR " + context.getString(R.string.audio_error_playing, "missing.wav")), drain());
		assertTrue(service.isStopped());
	}

	@Test
	public void autoPlayWaitsForItsPlaylistFromTheManager() {
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();
		Playlist loaded = tones("tone.wav", "tone.wav");
		String prefix = P + "Audio616560.PlaylistManager.";
		// The service has no playlist yet, so it shows the title, sends the load intent, and stays
		// in Preparing until a playlist with this id arrives.
		Intent play = new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", loaded.id).putExtra(P + "extra.TITLE", "Second")
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", prefix)
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, new Intent(prefix + "action.LOAD").setClassName(context, P + "Audio616560_PlaylistManager"), PendingIntent.FLAG_IMMUTABLE));

		service.onStartCommand(play, 0, 1);
		assertEquals(List.of("STATE_CHANGED Preparing"), drain());
		assertEquals("Second", service.getNowPlayingText());
		assertEquals(prefix + "action.LOAD", shadowOf(context).getNextStartedService().getAction());
		// A loaded playlist with another id is ignored, and nothing plays.
		Playlist other = tones("tone.wav");
		other.id = "test/playlist_other";
		AudioService.onPlaylistLoaded(other);
		drain();
		assertNull(service.getPlaylist());
		// The matching playlist starts at the requested track 1.
		AudioService.onPlaylistLoaded(loaded);
		assertEquals(List.of("STATE_CHANGED Preparing", "STATE_CHANGED Playing"), drain());
		assertEquals(1, loaded.getCurrentIndex());
		AudioService.onPlaylistExpanded(loaded);
		drain();
		assertNull(service.getPlaylist());

		// Only a failed load ends the wait, not a save error or a stale answer to a screen's load.
		service.onStartCommand(play, 0, 2);
		drain();
		managerSays(prefix + "broadcast.ERROR", "ERROR_SAVING");
		managerSays(prefix + "broadcast.PLAYLIST_NOT_LOADED", "STALE");
		assertEquals(List.of(), drain());
		managerSays(prefix + "broadcast.PLAYLIST_NOT_LOADED", "NOT_FOUND");
		assertEquals(List.of("STATE_CHANGED Stopped", "ERROR " + context.getString(R.string.audio_error_playlist_not_loaded)), drain());
	}

	/**
	 * Fakes an answer from the playlist manager. The STATUS extra uses the package prefix, not the
	 * manager prefix of the action.
	 */
	private void managerSays(String action, String status) {
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(P + "PlaylistManager.extra.STATUS", status));
	}

	@Test
	public void downloadedTrackPlaysFromItsFileAndIsNotStreamed() throws IOException {
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();
		String uri = "http://example.com/a.mp3";
		// A URL action with the address as data; with nothing cached for it, the track is
		// streamed.
		Intent url = new Intent(P + "audio.action.URL", Uri.parse(uri));
		service.onStartCommand(url, 0, 1);
		assertTrue(service.isStreaming());

		File file = new File(context.getFilesDir(), "a.mp3");
		assertTrue(file.createNewFile());
		// A pinned entry mapping the URI to a local file, put in the registry under the name the
		// service reads. The next start plays the file instead.
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setPath(uri, file.getPath());
		cache.setPinned(uri, true);
		AudioCacheService.putCacheMap("audio_cache.dat", cache);
		try {
			service.onStartCommand(url, 0, 2);
			assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(service.mMediaPlayer).getDataSource());
			assertFalse(service.isStreaming());
		} finally {
			// Removes the entry so other tests do not find this file cached.
			AudioCacheService.putCacheMap("audio_cache.dat", null);
		}
	}

	@Test
	public void losingAudioFocusPausesAndAPassingLossResumesWhenItComesBack() {
		ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
		AudioService service = controller.get();
		service.setPlaylist(tones("tone.wav"));
		command(controller, service.getPlayAction(), 0);
		// The listener the service gave with its last focus request, called directly below to fake
		// focus changes.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

		// A transient loss pauses and regaining focus resumes. After a permanent loss, regaining
		// focus leaves it paused.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertTrue(service.isPaused());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertTrue(service.isPaused());
	}

	@Test
	public void soundboardPlaysOnItsPlayActionAndPausesWhenAudioBecomesNoisy() {
		ServiceController<SoundboardService> controller = Robolectric.buildService(SoundboardService.class).create();
		SoundboardService service = controller.get();
		service.setPlaylist(tones("tone.wav"));
		// The soundboard has its own action names, and its notification title adds "(playing)".
		command(controller, P + "soundboard.action.PLAY", 0);
		assertTrue(service.isPlaying());
		assertEquals("tone.wav (playing)", String.valueOf(shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE)));

		// Becoming noisy is a system broadcast, delivered only once the main looper is idled, and
		// it pauses playback.
		context.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPaused());
		assertEquals(List.of("STATE_CHANGED Preparing", "STATE_CHANGED Playing", "STATE_CHANGED Paused"), drain());

		// A URL start on the soundboard plays the address as a stream.
		controller.get().onStartCommand(new Intent(P + "soundboard.action.URL", Uri.parse("http://example.com/b.mp3")), 0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPlaying() && service.isStreaming());
		command(controller, P + "soundboard.action.STOP", -1);
		assertTrue(service.isStopped() && shadowOf(service).isStoppedBySelf());
	}
}
