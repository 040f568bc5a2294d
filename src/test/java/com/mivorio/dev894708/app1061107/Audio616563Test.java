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
import android.media.RingtoneManager;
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

/**
 * Audio616563 bound to a running AudioService and AudioCacheService, whose started intents the
 * test hands on as the host would.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616563Test {
	private static final String P = "com.mivorio.dev894708.app1061107.";
	private static final String REMOTE = "https://example.com/audio/remote_tone.wav";

	private final Application app = RuntimeEnvironment.getApplication();
	/** Started intents for other services than the player. */
	private final List<Intent> started = new ArrayList<>();
	private final List<ActivityController<Audio616563>> screens = new ArrayList<>();
	private ServiceController<AudioService> playerService;
	private ServiceController<AudioCacheService> cacheService;
	private AudioService player;
	private AudioCacheService cache;
	private Audio616563 screen;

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

	@After
	public void tearDown() {
		for (ActivityController<Audio616563> controller : screens) {
			controller.pause().stop().destroy();
		}
		playerService.destroy();
		cacheService.destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	private Audio616563 open() {
		ActivityController<Audio616563> controller = Robolectric.buildActivity(Audio616563.class).setup();
		screens.add(controller);
		deliver();
		return controller.get();
	}

	/** Hands the player its commands and keeps the other started intents. */
	private void deliver() {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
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

	/** Waits for the track info dialog and removes it; its view keeps the texts. */
	private View trackInfo() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			View info = dialog != null ? dialog.findViewById(R.id.scrollview) : null;
			if (info != null && dialog.isShowing()) {
				screen.removeDialog(2);
				return info;
			}
		}
		throw new AssertionError("no track info");
	}

	@Test
	public void theLauncherOpensTheScreen() {
		MivorioLauncherActivity launcher = Robolectric.buildActivity(MivorioLauncherActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screen_list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (app.getString(R.string.Audio616563_activity_title).equals(list.getAdapter().getItem(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		assertEquals(Audio616563.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listsTheTracksPlaysATappedOneAndFollowsThePlayer() {
		assertEquals("Low tone", text(row(0), R.id.row_title));
		assertEquals("Remote tone", text(row(3), R.id.row_title));
		assertEquals(app.getString(R.string.no_track), text(screen.findViewById(R.id.music_controls), R.id.track_title));

		row(2).performClick();
		deliver();
		assertTrue(player.isPlaying());
		assertEquals("High tone", text(screen.findViewById(R.id.music_controls), R.id.track_title));
		assertEquals("0:02", text(screen.findViewById(R.id.music_controls), R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_state).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		deliver();
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		screen.findViewById(R.id.prev).performClick();
		deliver();
		assertEquals("Middle tone", text(screen.findViewById(R.id.music_controls), R.id.track_title));

		// share what is playing, and a track from its context menu
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Middle tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		pick(3, R.string.audio_context_menu_share);
		assertEquals("Listening to Remote tone " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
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
		screen.findViewById(R.id.indicator_repeat).performClick();
		assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoShowsTheTagsOfAnAssetOrWhatTheItemHolds() throws Exception {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		long start;
		try (AssetFileDescriptor middle = app.getAssets().openFd("Audio616563/middle.wav")) {
			start = middle.getStartOffset();
		}
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset at " + start), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");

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
		assertEquals("Lost tone", text(info, R.id.title_text));
		assertEquals("Not bundled", text(info, R.id.description_text));

		// with no item to look up, the wait ends with a message
		screen.pendingItem = null;
		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLiveStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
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
				screen.pendingItem = radio;
				screen.showDialog(3);
				View info = trackInfo();
				assertEquals("Radio", text(info, R.id.title_text));
				assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			}
			assertEquals(1, asked.get());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void setAsNotificationSoundAsksForThePermissionsAndReachesTheService() {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		pick(0, R.string.audio_context_menu_notification_sound);

		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		deliver();

		Intent set = started.get(started.size() - 1);
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Low tone", ((AudioItem) set.getParcelableExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM")).title);
		assertEquals("Audio616563", set.getStringExtra(SetRingtoneService.PREFIX + "AUDIO_FOLDER"));
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", 0));
	}

	@Test
	public void aCacheActionOnARemoteTrackReachesTheDownloadCache() {
		pick(3, R.string.audio_cache_download);
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE).state);
		Intent download = started.get(started.size() - 1);
		assertEquals(FileDownloader.class.getName(), download.getComponent().getClassName());
		assertEquals(REMOTE, download.getStringExtra(P + "extra.FROM_URI"));
	}
}
