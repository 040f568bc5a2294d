package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio616562 bound to a running AudioService and AudioCacheService; the test hands on the intents
 * that start services, as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616562Test {
	private static final String P = "com.mivorio.dev894708.app1061107.";
	private static final String REMOTE = "https://example.com/audio/remote_tone.ogg";

	private final Application app = RuntimeEnvironment.getApplication();
	/** Started intents for other services than the player. */
	private final List<Intent> started = new ArrayList<>();
	private final List<ActivityController<Audio616562>> screens = new ArrayList<>();
	private ServiceController<AudioService> playerService;
	private ServiceController<AudioCacheService> cacheService;
	private AudioService player;
	private AudioCacheService cache;
	private Audio616562 screen;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		playerService = Robolectric.buildService(AudioService.class).create();
		cacheService = Robolectric.buildService(AudioCacheService.class).create();
		player = playerService.get();
		cache = cacheService.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		screen = open();
	}

	/** The screens and services let go of LocalBroadcastManager and the cache's index registry. */
	@After
	public void tearDown() {
		for (ActivityController<Audio616562> controller : screens) {
			controller.pause().stop().destroy();
		}
		playerService.destroy();
		cacheService.destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	private Audio616562 open() {
		ActivityController<Audio616562> controller = Robolectric.buildActivity(Audio616562.class).setup();
		screens.add(controller);
		deliver();
		return controller.get();
	}

	/** Hands the player its commands and keeps the other started intents. */
	private void deliver() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName()) && !(P + "audio.action.START").equals(intent.getAction())) {
				player.onStartCommand(intent, 0, 1);
			} else {
				started.add(intent);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private View strip() {
		return screen.findViewById(R.id.music_controls);
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks the entry of its context menu. */
	private void pick(int position, int title) {
		row(position).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView entries = menu.getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (entries.getItemAtPosition(i).toString().equals(app.getString(title))) {
				shadowOf(menu).clickOnItem(i);
				deliver();
				return;
			}
		}
		throw new AssertionError("no " + app.getString(title) + " for row " + position);
	}

	/** Waits for the track info dialog and removes it, so the next one is prepared anew. */
	private View trackInfo() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			View info = dialog.findViewById(R.id.scrollview);
			if (dialog.isShowing() && info != null) {
				screen.removeDialog(2);
				return info;
			}
		}
		throw new AssertionError("no track info");
	}

	@Test
	public void listsTheTracksPlaysATappedOneAndFollowsThePlayer() {
		assertEquals("Low tone", text(row(0), R.id.row_title));
		assertEquals("Remote tone", text(row(3), R.id.row_title));
		assertEquals(app.getString(R.string.no_track), text(strip(), R.id.track_title));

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
		screen.findViewById(R.id.prev).performClick();
		deliver();
		assertEquals("Middle tone", text(strip(), R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatStaySetForTheNextScreen() {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.indicator_repeat).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());

		screen = open();
		assertTrue(screen.toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(screen.toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
	}

	/** The tags of an asset, its title among them, fill the dialog. */
	@Test
	public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
		long start;
		try (AssetFileDescriptor low = app.getAssets().openFd("Audio616562/low.wav")) {
			start = low.getStartOffset();
		}
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		DataSource file = DataSource.toDataSource("asset at " + start);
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
		AtomicInteger asked = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			AudioItem radio = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio", "On air", AudioItem.SourceType.LIVE_STREAM);
			for (int round = 0; round < 2; round++) {
				screen.pendingTrackInfoItem = radio;
				screen.showDialog(3);
				View info = trackInfo();
				assertEquals("Radio", text(info, R.id.title_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			}
			assertEquals(1, asked.get());
		} finally {
			server.stop(0);
		}

		screen.pendingTrackInfoItem = null;
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ringtoneShareAndDownloadReachTheirServiceOrIntent() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pick(1, R.string.audio_context_menu_ringtone);
		Intent ringtone = started.remove(started.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		assertEquals("Middle tone", ((AudioItem) ringtone.getParcelableExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM")).title);
		assertEquals("Audio616562", ringtone.getStringExtra(SetRingtoneService.PREFIX + "AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_RINGTONE, ringtone.getIntExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", 0));

		pick(3, R.string.audio_context_menu_share);
		assertEquals("Listening to Remote tone " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

		// the bound cache downloads the track and then plays it through the player
		pick(3, R.string.audio_cache_download_and_play);
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE).state);
		Intent download = started.get(started.size() - 1);
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(REMOTE, download.getStringExtra(P + "extra.FROM_URI"));
		Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
		assertEquals(player.getPlayAction(), play.getAction());
		assertEquals(3, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertNotNull(play.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT"));
	}

	@Test
	public void theLauncherOpensThisScreen() {
		MivorioLauncherActivity launcher = Robolectric.buildActivity(MivorioLauncherActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screen_list);
		int position = 0;
		while (!app.getString(R.string.Audio616562_activity_title).equals(list.getAdapter().getItem(position))) {
			position++;
		}
		shadowOf(list).performItemClick(position);
		assertEquals(Audio616562.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}
}
