package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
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
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The harness of the seven screen tests: the screen as the app runs it, bound to a running
 * AudioService and AudioCacheService, whose started intents the test hands on (the host would).
 */
public abstract class ScreenTestSupport<A extends Activity> {
	static final String P = "com.mivorio.dev894708.app1061107.";
	static final String LINE = System.getProperty("line.separator");

	protected final Application app = RuntimeEnvironment.getApplication();
	/** Started intents for other services than the player. */
	protected final List<Intent> started = new ArrayList<>();
	private final List<ActivityController<A>> screens = new ArrayList<>();
	private final Class<A> type;
	private final int trackMillis;
	private ServiceController<AudioService> playerService;
	private ServiceController<AudioCacheService> cacheService;
	protected AudioService player;
	protected AudioCacheService cache;
	protected A screen;

	/** The screen under test, and how long each of its tracks plays. */
	protected ScreenTestSupport(Class<A> type, int trackMillis) {
		this.type = type;
		this.trackMillis = trackMillis;
	}

	@Before
	public void setUp() {
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(trackMillis, 0));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		playerService = Robolectric.buildService(AudioService.class).create();
		player = playerService.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), player.onBind(null));
		startCache();
		screen = open();
	}

	private void startCache() {
		cacheService = Robolectric.buildService(AudioCacheService.class).create();
		cache = cacheService.get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
				new ComponentName(app, AudioCacheService.class), cache.onBind(null));
	}

	/** A cold start: the screens close, and a new cache service starts with nothing in the index registry. */
	protected void coldStart() {
		stopScreensAndCache();
		startCache();
	}

	/** LocalBroadcastManager and the download cache's index registry outlive a test, so all let go of them. */
	@After
	public void tearDown() {
		stopScreensAndCache();
		playerService.destroy();
	}

	private void stopScreensAndCache() {
		for (ActivityController<A> controller : screens) {
			controller.pause().stop().destroy();
		}
		screens.clear();
		cacheService.destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	/** Opens another instance of the screen. */
	protected A open() {
		return open(null);
	}

	/** Opens another instance of the screen with the launching intent (null: the plain one). */
	protected A open(Intent launch) {
		ActivityController<A> controller = Robolectric.buildActivity(type, launch).setup();
		screens.add(controller);
		deliver();
		return controller.get();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the player its commands and keeps the other started intents. */
	protected void deliver() {
		idle();
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			if (intent.getComponent().getClassName().equals(AudioService.class.getName()) && !(P + "audio.action.START").equals(intent.getAction())) {
				player.onStartCommand(intent, 0, 1);
			} else {
				started.add(intent);
			}
			idle();
		}
	}

	protected View row(int position) {
		RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1000);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** The player's strip under the list. */
	protected View strip() {
		return screen.findViewById(R.id.music_controls);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks the entry of its context menu. */
	protected void pick(int position, int title) {
		row(position).performLongClick();
		idle();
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

	/** The last started intent of other services than the player, which is the given one's. */
	protected Intent lastStarted(Class<?> service) {
		Intent intent = started.get(started.size() - 1);
		assertEquals(service.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/**
	 * Waits for the track info dialog and removes it; its view keeps the texts. (Robolectric
	 * prepares a managed dialog only when it creates it.)
	 */
	protected View trackInfo() throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Thread.sleep(20);
			idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			View info = dialog != null ? dialog.findViewById(R.id.scrollview) : null;
			if (info != null && dialog.isShowing()) {
				screen.removeDialog(2);
				return info;
			}
		}
		throw new AssertionError("no track info");
	}

	/** With no track waiting for its info, the wait ends with a message. */
	protected void assertNoTrackInfo() {
		screen.showDialog(3);
		idle();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** The source through which a device's retriever reads an asset, for the tags it is to find there. */
	protected DataSource asset(String path) throws IOException {
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		try (AssetFileDescriptor file = app.getAssets().openFd(path)) {
			return DataSource.toDataSource("asset at " + file.getStartOffset());
		}
	}

	protected void setWriteSettings(int mode) {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	/**
	 * Says yes to the screen's question for the settings: the system's settings page opens and
	 * grants it, then the storage permission is asked for with the request code and granted.
	 */
	protected void allowSettingsThenStorage(int requestCode) {
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		setWriteSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(requestCode, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		deliver();
	}

	/** The intent is SetRingtoneService's, for the track's title, the screen's asset folder and the sound type. */
	protected static void assertSetsSound(Intent intent, String title, String folder, int type) {
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		assertEquals(title, ((AudioItem) intent.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals(folder, intent.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(type, intent.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	/** The remote track is queued in the download cache, whose last started intent downloads it; that intent is returned. */
	protected Intent assertQueued(String url) {
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(url).state);
		Intent download = lastStarted(FileDownloader.class);
		assertEquals(url, download.getStringExtra(P + "extra.FROM_URI"));
		return download;
	}

	/**
	 * A stream host's status page on this machine, at /7.html: the page while it is set, else 404;
	 * asked counts the requests.
	 */
	static final class StatusPage implements AutoCloseable {
		final AtomicInteger asked = new AtomicInteger();
		final AtomicReference<String> page;
		private final HttpServer server;

		StatusPage(String page) throws IOException {
			this.page = new AtomicReference<>(page);
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/7.html", exchange -> {
				asked.incrementAndGet();
				String now = this.page.get();
				byte[] body = now != null ? now.getBytes("UTF-8") : new byte[0];
				exchange.sendResponseHeaders(now != null ? 200 : 404, body.length > 0 ? body.length : -1);
				exchange.getResponseBody().write(body);
				exchange.close();
			});
			server.start();
		}

		/** A stream's address on this host. */
		String url(String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		@Override
		public void close() {
			server.stop(0);
		}
	}
}
