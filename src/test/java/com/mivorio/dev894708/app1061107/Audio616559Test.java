package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.List;

/**
 * Audio616559 as the app runs it: bound to a running AudioService and AudioCacheService, whose
 * started intents the test hands on (the host would).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio616559Test {
	private static final String P = "com.mivorio.dev894708.app1061107.";
	private static final String REMOTE = "https://example.com/audio/remote_tone.ogg";

	private final Application app = RuntimeEnvironment.getApplication();
	/** Started intents for other services than the player. */
	private final List<Intent> started = new ArrayList<>();
	private final List<ActivityController<Audio616559>> screens = new ArrayList<>();
	private ServiceController<AudioService> playerService;
	private ServiceController<AudioCacheService> cacheService;
	private AudioService player;
	private AudioCacheService cache;
	private Audio616559 screen;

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

	/** LocalBroadcastManager and the cache's index registry outlive a test, so all let go of them. */
	@After
	public void tearDown() {
		for (ActivityController<Audio616559> controller : screens) {
			controller.pause().stop().destroy();
		}
		playerService.destroy();
		cacheService.destroy();
		AudioCacheService.putCacheMap("audio_cache.dat", null);
	}

	private Audio616559 open() {
		ActivityController<Audio616559> controller = Robolectric.buildActivity(Audio616559.class).setup();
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

	private Intent lastStarted(Class<?> service) {
		Intent intent = started.get(started.size() - 1);
		assertEquals(service.getName(), intent.getComponent().getClassName());
		return intent;
	}

	@Test
	public void theLauncherOpensTheScreen() {
		MivorioLauncherActivity launcher = Robolectric.buildActivity(MivorioLauncherActivity.class).setup().get();
		ListView list = (ListView) launcher.findViewById(R.id.screen_list);
		for (int i = 0; i < list.getCount(); i++) {
			if (app.getString(R.string.Audio616559_activity_title).equals(list.getAdapter().getItem(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		assertEquals(Audio616559.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void listsTheTracksPlaysATappedOneAndFollowsThePlayer() {
		View strip = screen.findViewById(R.id.music_controls);
		assertEquals("Low tone", text(row(0), R.id.row_title));
		assertEquals("Remote tone", text(row(3), R.id.row_title));
		assertEquals(app.getString(R.string.no_track), text(strip, R.id.track_title));

		row(2).performClick();
		deliver();
		assertTrue(player.isPlaying());
		assertEquals("High tone", text(strip, R.id.track_title));
		assertEquals("0:01", text(strip, R.id.time_total));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals(View.VISIBLE, row(2).findViewById(R.id.row_state).getVisibility());

		screen.findViewById(R.id.pause).performClick();
		deliver();
		assertTrue(player.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		screen.findViewById(R.id.next).performClick();
		deliver();
		assertEquals("Remote tone", text(strip, R.id.track_title));

		// share what is playing, and a track from its context menu
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Remote tone " + REMOTE, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		pick(1, R.string.audio_context_menu_share);
		assertEquals("Listening to Middle tone", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shuffleAndRepeatToggleAndStaySetForTheNextScreen() {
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
		screen.findViewById(R.id.indicator_shuffle).performClick();
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
	}

	/** This screen lets the file's own title tag stand for the track's title; with no track to look up, it says so. */
	@Test
	public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
		long start;
		try (AssetFileDescriptor low = app.getAssets().openFd("Audio616559/low.wav")) {
			start = low.getStartOffset();
		}
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		DataSource file = DataSource.toDataSource("asset at " + start);
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged tone");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		pick(0, R.string.audio_context_menu_track_info);
		View info = trackInfo();
		assertEquals("Tagged tone", text(info, R.id.title_text));
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals("A short low tone", text(info, R.id.description_text));

		screen.showDialog(3);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** Waits for the track info dialog and removes it; its view keeps the texts. */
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
	public void setAsRingtoneReachesItsService() {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		pick(1, R.string.audio_context_menu_ringtone);
		Intent set = lastStarted(SetRingtoneService.class);
		assertEquals("Middle tone", ((AudioItem) set.getParcelableExtra(P + "SetRingtoneService.AUDIO_ITEM")).title);
		assertEquals("Audio616559", set.getStringExtra(P + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(1, set.getIntExtra(P + "SetRingtoneService.RINGTONE_TYPE", 0));
	}

	/** Download-and-play queues the file; once it is in, the player is told which list the track is of. */
	@Test
	public void aCacheActionOnARemoteTrackReachesTheDownloadCache() {
		pick(3, R.string.audio_cache_download_and_play);
		assertEquals(CacheItem.CacheState.QUEUED, cache.getItem(REMOTE).state);
		Intent download = lastStarted(FileDownloader.class);
		assertEquals(REMOTE, download.getStringExtra(P + "extra.FROM_URI"));
		PendingIntent play = download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT");
		Intent command = shadowOf(play).getSavedIntent();
		assertEquals(3, command.getIntExtra(P + "extra.TRACK_INDEX", -1));
		assertEquals(player.getPlaylist().id, command.getStringExtra(P + "extra.PLAYLIST_ID"));
	}
}
