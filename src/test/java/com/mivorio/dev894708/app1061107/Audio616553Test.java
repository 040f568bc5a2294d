package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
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
 * Audio616553 bound to a running AudioService and AudioCacheService; the test hands the player the
 * commands the screen starts, and keeps the other started intents.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616553Test {
	private static final String REMOTE = "https://example.com/audio/remote_tone.ogg";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> started = new ArrayList<>();
	private ServiceController<AudioService> playerService;
	private ServiceController<AudioCacheService> cacheService;
	private ActivityController<Audio616553> controller;
	private AudioService player;
	private AudioCacheService cache;
	private Audio616553 screen;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		playerService = Robolectric.buildService(AudioService.class).create();
		cacheService = Robolectric.buildService(AudioCacheService.class).create();
		player = playerService.get();
		cache = cacheService.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		controller = Robolectric.buildActivity(Audio616553.class).setup();
		screen = controller.get();
		run();
	}

	/** The broadcast manager and the cache's index registry outlive a test. */
	@After
	public void tearDown() {
		controller.pause().stop().destroy();
		playerService.destroy();
		cacheService.destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	private void run() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				player.onStartCommand(intent, 0, 1);
			} else {
				started.add(intent);
			}
		}
	}

	private View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 600, 900);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Picks an entry of a row's context menu. */
	private void choose(int position, int entry) {
		row(position).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView entries = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < entries.getCount(); i++) {
			if (app.getString(entry).equals(entries.getItemAtPosition(i).toString())) {
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
				run();
				return;
			}
		}
		throw new AssertionError(app.getString(entry) + " is not offered for row " + position);
	}

	/** Waits for the track info dialog to show and closes it; its view keeps the details. */
	private View trackInfo() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.scrollview) != null) {
				View info = dialog.findViewById(R.id.scrollview);
				screen.removeDialog(2);
				return info;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("no track info");
	}

	@Test
	public void showsItsTracksPlaysATappedOneAndSharesIt() {
		assertEquals("Low tone", text(row(0), R.id.row_title));
		assertEquals("Remote tone", text(row(3), R.id.row_title));

		row(2).performClick();
		run();
		assertTrue(player.isPlaying());
		assertEquals("high.wav", player.getCurrentItem().uri);
		assertEquals("High tone", text(screen.findViewById(R.id.music_controls), R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertTrue(row(2).isActivated());

		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to High tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		choose(3, R.string.audio_context_menu_share);
		assertEquals("Listening to Remote tone " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfAnAssetComesThroughTheScreensFragments() throws Exception {
		// $17: the tags a device's retriever reads from the asset
		long start;
		try (AssetFileDescriptor low = app.getAssets().openFd("Audio616553/low.wav")) {
			start = low.getStartOffset();
		}
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		DataSource asset = DataSource.toDataSource("asset at " + start);
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "espeak");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		choose(0, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals("Low tone", text(info, R.id.title_text));
		assertEquals("espeak", text(info, R.id.artist_text));
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals(View.GONE, info.findViewById(R.id.year_heading).getVisibility());
		assertEquals("A short low tone", text(info, R.id.description_text));
		assertNull(screen.pendingItem);

		// $18: an asset that can't be opened shows its title and description
		screen.pendingItem = new AudioItem("gone.wav", "Gone tone", "Not shipped", AudioItem.SourceType.ASSET);
		screen.showDialog(3);
		info = trackInfo();
		assertEquals("Gone tone", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("Not shipped", text(info, R.id.description_text));

		// $19: no item to look up
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLiveStreamShowsItsStatusAndOneWithoutAStatusPageIsNotAskedAgain() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			byte[] page = "<html><body>4,1,20,50,3,96,Host - News</body></html>".getBytes("UTF-8");
			// the first stream has a status page, the second none
			boolean found = asked.incrementAndGet() == 1;
			exchange.sendResponseHeaders(found ? 200 : 404, found ? page.length : -1);
			if (found) {
				exchange.getResponseBody().write(page);
			}
			exchange.close();
		});
		server.start();
		try {
			String host = "http://127.0.0.1:" + server.getAddress().getPort();
			String line = System.getProperty("line.separator");
			screen.pendingItem = new AudioItem(host + "/live", "Talk radio", "News all day", AudioItem.SourceType.LIVE_STREAM);
			screen.showDialog(3);
			View info = trackInfo();
			assertEquals("Talk radio" + line + line + "Host - News", text(info, R.id.title_text));
			assertTrue(text(info, R.id.shoutcast_text).startsWith(app.getString(R.string.metadata_status_online) + line
					+ app.getString(R.string.metadata_current_listeners, 4, 3)));

			AudioItem silent = new AudioItem(host + "/quiet", "Quiet radio", null, AudioItem.SourceType.LIVE_STREAM);
			for (int round = 0; round < 2; round++) {
				screen.pendingItem = silent;
				screen.showDialog(3);
				info = trackInfo();
				assertEquals("Quiet radio", text(info, R.id.title_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
			}
			assertEquals(host + "/quiet", screen.lastBadHtml);
			assertEquals(2, asked.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void soundsAndACacheActionReachTheirServices() {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		started.clear();
		choose(1, R.string.audio_context_menu_ringtone);
		choose(0, R.string.audio_context_menu_alarm_sound);
		String extra = SetRingtoneService.PREFIX;
		Intent ringtone = started.get(0), alarm = started.get(1);
		assertEquals(SetRingtoneService.class.getName(), ringtone.getComponent().getClassName());
		assertEquals("Middle tone", ringtone.<AudioItem>getParcelableExtra(extra + "AUDIO_ITEM").title);
		assertEquals("Audio616553", ringtone.getStringExtra(extra + "AUDIO_FOLDER"));
		assertEquals(1, ringtone.getIntExtra(extra + "RINGTONE_TYPE", 0));
		// the alarm is the menu's group 3, and RingtoneManager's type 4
		assertEquals("Low tone", alarm.<AudioItem>getParcelableExtra(extra + "AUDIO_ITEM").title);
		assertEquals(4, alarm.getIntExtra(extra + "RINGTONE_TYPE", 0));

		choose(3, R.string.audio_cache_download);
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE).state);
		Intent download = started.get(started.size() - 1);
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(REMOTE, download.getStringExtra(AudioService.PREFIX + "extra.FROM_URI"));
	}

	@Test
	public void theLauncherOpensIt() {
		MivorioLauncherActivity launcher = Robolectric.buildActivity(MivorioLauncherActivity.class).setup().get();
		ListView screens = (ListView) launcher.findViewById(R.id.screen_list);
		ListAdapter titles = screens.getAdapter();
		for (int i = 0; i < titles.getCount(); i++) {
			if (app.getString(R.string.Audio616553_activity_title).equals(titles.getItem(i))) {
				shadowOf(screens).performItemClick(i);
			}
		}
		assertEquals(Audio616553.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}
}
