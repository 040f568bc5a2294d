package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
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
import java.util.concurrent.atomic.AtomicReference;

/**
 * Audio616558 as the app runs it: bound to a running AudioService and AudioCacheService, whose
 * started intents the test hands on (the host would).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616558Test {
	private static final String P = "com.mivorio.dev894708.app1061107.";
	private static final String REMOTE = "https://example.com/audio/remote_tone.ogg";

	private final Application app = RuntimeEnvironment.getApplication();
	/** Started intents for other services than the player. */
	private final List<Intent> started = new ArrayList<>();
	private final List<ActivityController<Audio616558>> screens = new ArrayList<>();
	private ServiceController<AudioService> playerService;
	private ServiceController<AudioCacheService> cacheService;
	private AudioService player;
	private AudioCacheService cache;
	private Audio616558 screen;

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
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

	/** LocalBroadcastManager and the download cache's index registry outlive a test. */
	@After
	public void tearDown() {
		for (ActivityController<Audio616558> controller : screens) {
			controller.pause().stop().destroy();
		}
		playerService.destroy();
		cacheService.destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	private Audio616558 open() {
		ActivityController<Audio616558> controller = Robolectric.buildActivity(Audio616558.class).setup();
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

	/**
	 * Waits for the track info dialog and removes it; its view keeps the texts. (Robolectric
	 * prepares a managed dialog only when it creates it.)
	 */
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
	public void listsItsTracksPlaysATappedOneAndSharesIt() {
		assertEquals("Low tone", text(row(0), R.id.row_title));
		assertEquals("Remote tone", text(row(3), R.id.row_title));

		row(1).performClick();
		deliver();
		assertTrue(player.isPlaying());
		assertEquals("Middle tone", player.getCurrentItem().title);
		assertEquals("Middle tone", text(screen.findViewById(R.id.music_controls), R.id.track_title));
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
		long start;
		try (AssetFileDescriptor low = app.getAssets().openFd("Audio616558/low.wav")) {
			start = low.getStartOffset();
		}
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		DataSource file = DataSource.toDataSource("asset at " + start);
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
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** $16 shows a live stream's status page; a stream without one is not asked again. */
	@Test
	public void trackInfoOfALiveStream() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		AtomicReference<String> page = new AtomicReference<>("<html><body>7,1,20,50,5,96,Band - Song</body></html>");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			asked.incrementAndGet();
			byte[] body = page.get() != null ? page.get().getBytes("UTF-8") : new byte[0];
			exchange.sendResponseHeaders(page.get() != null ? 200 : 404, body.length > 0 ? body.length : -1);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			AudioItem radio = new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio", "On air", AudioItem.SourceType.LIVE_STREAM);
			String line = System.getProperty("line.separator");
			screen.pendingItem = radio;
			screen.showDialog(3);
			View info = trackInfo();
			assertEquals("Radio" + line + line + "Band - Song", text(info, R.id.title_text));
			assertEquals(app.getString(R.string.metadata_status_online) + line + app.getString(R.string.metadata_current_listeners, 7, 5) + line
					+ app.getString(R.string.metadata_peak_listeners, 20) + line + app.getString(R.string.metadata_max_listeners, 50) + line
					+ app.getString(R.string.metadata_bitrate, 96), text(info, R.id.shoutcast_text));

			page.set(null);
			for (int round = 0; round < 2; round++) {
				screen.pendingItem = radio;
				screen.showDialog(3);
				info = trackInfo();
				assertEquals("Radio", text(info, R.id.title_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			}
			assertEquals(2, asked.get());
		} finally {
			server.stop(0);
		}
	}

	/** A ringtone waits for the system's settings page and the storage permission; an alarm sound is type 4. */
	@Test
	public void setAsRingtoneOrAlarmSoundReachesSetRingtoneService() {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		pick(1, R.string.audio_context_menu_ringtone);
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		deliver();
		assertSound("Middle tone", 1);

		pick(2, R.string.audio_context_menu_alarm_sound);
		assertSound("High tone", 4);
	}

	private void assertSound(String title, int type) {
		Intent intent = started.get(started.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals(title, ((AudioItem) intent.getParcelableExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM")).title);
		assertEquals("Audio616558", intent.getStringExtra(SetRingtoneService.PREFIX + "AUDIO_FOLDER"));
		assertEquals(type, intent.getIntExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", 0));
	}

	@Test
	public void aCacheActionOnTheRemoteTrackReachesTheDownloadCache() {
		pick(3, R.string.audio_cache_download);
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE).state);
		Intent download = started.get(started.size() - 1);
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(REMOTE, download.getStringExtra(P + "extra.FROM_URI"));
	}

	@Test
	public void theLauncherOpensIt() {
		MivorioLauncherActivity launcher = Robolectric.buildActivity(MivorioLauncherActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screen_list);
		for (int i = 0; i < list.getCount(); i++) {
			if (app.getString(R.string.Audio616558_activity_title).equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		assertEquals(Audio616558.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}
}
