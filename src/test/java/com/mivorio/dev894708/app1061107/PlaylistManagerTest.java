/*
 * Runs each of the seven screens' playlist manager services through one shared check. check
 * listens for the manager's five local broadcasts and hands the manager an empty playlist under
 * the screen's path. It sends EXPAND, SAVE and LOAD, then LOAD of a missing file and of a
 * truncated one, and finally CANCEL followed by EXPAND. send starts one command and waits for the
 * worker to stop that start id. It then drains the main looper and checks that exactly one
 * broadcast arrived and that the manager stored the expected status.
 */
package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * The extra keys are shared by all managers; only the action and broadcast names carry the
	 * screen's prefix.
	 */
	private static final String EXTRA = "com.mivorio.dev894708.app1061107.PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Built once per check, and every command goes to this same instance, so its playlist stays
	 * set from one step to the next.
	 */
	private ServiceController<? extends IntentService> manager;
	private String prefix;
	/**
	 * A fresh id for every command, so send can tell from getStopSelfId that its own command, not
	 * an earlier one, has finished.
	 */
	private int startId;

	@Test
	public void audio616553ManagerExpandsSavesAndLoads() throws Exception {
		// Each manager keeps its playlist in differently named static accessors, so the test
		// passes the setter and getter in.
		check(Audio616553_PlaylistManager.class, "Audio616553", Audio616553_PlaylistManager::setSharedPlaylist,
				Audio616553_PlaylistManager::getSharedPlaylist);
	}

	@Test
	public void audio616558ManagerExpandsSavesAndLoads() throws Exception {
		check(Audio616558_PlaylistManager.class, "Audio616558", Audio616558_PlaylistManager::setCurrentPlaylist,
				Audio616558_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void audio616559ManagerExpandsSavesAndLoads() throws Exception {
		check(Audio616559_PlaylistManager.class, "Audio616559", Audio616559_PlaylistManager::setCurrentPlaylist,
				Audio616559_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void audio616560ManagerExpandsSavesAndLoads() throws Exception {
		check(Audio616560_PlaylistManager.class, "Audio616560", Audio616560_PlaylistManager::setLoadedPlaylist,
				Audio616560_PlaylistManager::getLoadedPlaylist);
	}

	@Test
	public void audio616562ManagerExpandsSavesAndLoads() throws Exception {
		check(Audio616562_PlaylistManager.class, "Audio616562", Audio616562_PlaylistManager::setLoadedPlaylist,
				Audio616562_PlaylistManager::getLoadedPlaylist);
	}

	@Test
	public void audio616563ManagerExpandsSavesAndLoads() throws Exception {
		check(Audio616563_PlaylistManager.class, "Audio616563", Audio616563_PlaylistManager::setCurrentPlaylist,
				Audio616563_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void audio616564ManagerExpandsSavesAndLoads() throws Exception {
		check(Audio616564_PlaylistManager.class, "Audio616564", Audio616564_PlaylistManager::setCurrentPlaylist,
				Audio616564_PlaylistManager::getCurrentPlaylist);
	}

	/**
	 * As the screen does it: a list with no tracks yet under the screen's path is handed to the
	 * manager and EXPANDed from the screen's four arrays, then SAVEd and LOADed back. Then LOAD of a
	 * missing and of an unreadable file, and an EXPAND after a CANCEL.
	 */
	private void check(Class<? extends IntentService> type, String screen, Consumer<Playlist> set, Supplier<Playlist> get)
			throws Exception {
		// Ends in a dot so that "broadcast." and "action." names can be appended; send strips the
		// dot to name the manager's preferences file.
		prefix = "com.mivorio.dev894708.app1061107." + screen + ".PlaylistManager.";
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + action);
		}
		// A filter must list every category an intent carries, so DEFAULT is added for broadcasts
		// that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Collects every matching broadcast; send clears the list before each command.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		manager = Robolectric.buildService(type).create();

		Playlist.PlaylistExpander screenSide = new Playlist.PlaylistExpander(app);
		screenSide.path = screen + "/playlist_test";
		// The manager expands the playlist it finds through this accessor, so the playlist is set
		// before EXPAND is sent.
		set.accept(screenSide.build());
		Intent expand = new Intent(prefix + "action.EXPAND");
		for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
			// 558's arrays name a feed on the web, which no test fetches: its manager expands 553's
			String name = (screen.equals("Audio616558") ? "Audio616553" : screen) + "_track_" + array.replace("TRACK_", "").toLowerCase();
			// getIdentifier gives 0 when no such array exists, so a missing resource reaches the
			// manager as id 0.
			expand.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
		}
		// The expanded broadcast names the playlist by its path.
		assertEquals(screenSide.path, send(expand, "PLAYLIST_EXPANDED", "EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Intent save = new Intent(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
		send(save, "PLAYLIST_SAVED", "SAVED");
		// Clears the static, so the checks after LOAD prove the playlist was rebuilt from the
		// file.
		set.accept(null);
		Intent load = new Intent(prefix + "action.LOAD").putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
		assertEquals(screenSide.path, send(load, "PLAYLIST_LOADED", "FRESH").getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist loaded = get.get();
		// Reads the files through the id that the EXPAND intent carried, so 558 is checked against
		// 553's arrays.
		String[] files = app.getResources().getStringArray(expand.getIntExtra(EXTRA + "FILES_RES_ID", 0));
		assertEquals(files.length, loaded.size());
		for (int i = 0; i < files.length; i++) {
			// the screen and the player open each asset track so: it must be there, uncompressed
			if (loaded.getItem(i).isAsset()) {
				// openFd throws for an asset that is stored compressed or is absent, so this line
				// fails on either case.
				app.getAssets().openFd(loaded.folder + "/" + loaded.getItemUri(i)).close();
			}
		}

		// Reuses the LOAD intent; putExtra replaces the filename.
		load.putExtra(EXTRA + "FILENAME", "missing.json");
		assertEquals("NOT_FOUND", send(load, "PLAYLIST_NOT_LOADED", "NOT_FOUND").getStringExtra(EXTRA + "STATUS"));
		try (OutputStream out = app.openFileOutput("cut.json", Context.MODE_PRIVATE)) {
			// The file exists but is cut off mid-JSON, so it must give ERROR_LOADING, not
			// NOT_FOUND.
			out.write("{\"tracks\": [".getBytes("UTF-8"));
		}
		load.putExtra(EXTRA + "FILENAME", "cut.json");
		assertEquals("ERROR_LOADING", send(load, "PLAYLIST_NOT_LOADED", "ERROR_LOADING").getStringExtra(EXTRA + "STATUS"));

		// a cancelled EXPAND reports its cancel once and stops there
		manager.withIntent(new Intent(prefix + "action.CANCEL")).startCommand(0, ++startId);
		assertEquals("CANCELLED_EXPANDING", send(expand, "ERROR", "CANCELLED_EXPANDING").getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * Starts the manager with the intent, as startService does, lets its worker thread handle it
	 * and delivers the local broadcasts; the handling sends one broadcast and stores the status.
	 */
	private Intent send(Intent intent, String broadcast, String status) throws InterruptedException {
		broadcasts.clear();
		int id = ++startId;
		manager.withIntent(intent).startCommand(0, id);
		// Polls up to 1000 * 10 ms = 10 s for the IntentService to call stopSelf with this id,
		// which happens once its worker has handled the command.
		for (int i = 0; i < 1000 && shadowOf(manager.get()).getStopSelfId() != id; i++) {
			Thread.sleep(10);
		}
		// Local broadcasts are delivered on the main looper, so they reach the receiver only after
		// this idle.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, broadcasts.size());
		assertEquals(prefix + "broadcast." + broadcast, broadcasts.get(0).getAction());
		// The preferences file is named by the prefix without its trailing dot.
		assertEquals(status, app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), 0).getString("STATUS", null));
		return broadcasts.get(0);
	}
}
