package com.mivorio.dev894708.app1061107;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The screen Audio616553: its playlist (the arrays Audio616553_track_*, through
 * Audio616553_PlaylistManager when a feed needs fetching) played through AudioService, the control
 * strip kept in step with the player's broadcasts, shuffle and repeat, share, the track info dialog
 * (filled by Audio616553ItemListener, TrackInfoListener, NoInfoRunnable and ToastRunnable), set as ringtone, notification or alarm sound through
 * SetRingtoneService, and the download cache's actions on a remote track.
 */
public class Audio616553
	extends MivorioActivity
	implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static final String PREFIX = AudioService.PREFIX;
	private static final String MANAGER_EXTRA = PREFIX + "PlaylistManager.extra.";
	private static final String PLAYLIST_FILE = "Audio616553_playlist.json";
	/** A saved playlist younger than a day is used as it is. */
	private static final long MAX_AGE = 86400000L;
	/** The request code of the system's write-settings page. */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// The track info dialog (2) and the progress dialog while it is looked up (3); the helpers
	// Audio616553ItemListener, TrackInfoListener, NoInfoRunnable and ToastRunnable fill them.
	boolean showingTrackInfo;
	String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	/** The live stream whose status page failed last; it is not asked for again. */
	volatile String lastBadHtml;
	AudioItem pendingItem;
	private MetadataTask<?> pendingTask;
	private View trackInfoView;

	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private boolean serviceBound, serviceBinding, cacheBound;
	private LocalBroadcastManager broadcastManager;
	private final Handler uiHandler = new Handler();

	private RecyclerView recyclerView;
	private LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView trackTitleView, currentTimeView, totalTimeView;
	/** The control strip's title, kept when its view is not looked up. */
	private String statusText;
	private int accentColor = -536870913, mutedColor = -536870913;
	private boolean blinkVisible;
	private Toast toast;
	private int appLabelId;

	private boolean playlistExpandable, refreshAvailable, refreshSpinning;
	private MenuItem refreshMenuItem;
	/** A track the launching intent asks to play (from the player's notification), -1 for none. */
	private int autoPlayTrack = -1;
	/** A sound type (1 ringtone, 2 notification, 3 alarm) and position waiting for a permission. */
	private int pendingType = -1, pendingPosition = -1;

	/** Moves the seek bar and the elapsed time each second while the player plays. */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int position = audioService.getPosition();
				seekBar.setProgress(position);
				setCurrentTimeText(TimeFormat.format(position));
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	/** Flashes the elapsed time while playback is paused. */
	private final BlinkController blinkHelper = new BlinkController(() -> {
		currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
		blinkVisible = !blinkVisible;
	});

	/** A drag of the seek bar seeks in this screen's track. */
	private final SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			if (fromUser && audioService != null) {
				if (isPlayingThisPlaylist()) {
					audioService.seekTo(progress);
				}
				setCurrentTimeText(TimeFormat.format(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
		}
	};

	private final ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService)((ServiceBinder<?>)binder).serviceRef.get();
			serviceBound = true;
			refreshPlaybackUi();
			blinkIfPaused();
			if (playlist != null && audioService != null) {
				Playlist playing = audioService.getPlaylist();
				// A player without a list takes this one. One that plays this list lends its
				// instance, so the rows show its index and state.
				if (playing == null || playing.size() == 0) {
					handOver(playlist);
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(playing)) {
					playlist = playing;
					handOver(playing);
					audioService.setAutoResume(false);
					((AudioListAdapter)recyclerView.getAdapter()).setPlaylist(playing);
				}
				playAutoPlayTrack();
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService)((ServiceBinder<?>)binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.loadIfMissing("Audio616553_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	/** The player's broadcasts, followed only while it plays this screen's list. */
	private final BroadcastReceiver audioReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!isPlayingThisPlaylist()) {
				return;
			}
			String action = intent.getAction();
			String noTrack = getString(R.string.no_track);
			if ((PREFIX + "broadcast.STATE_CHANGED").equals(action)) {
				switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(PREFIX + "extra.STATE"))) {
					case Preparing:
						setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinkingTitle();
						resetProgress();
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						stopBlinkingTitle();
						if (statusText != null && !statusText.equals(noTrack)) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinkingTitle();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						blinkHelper.start();
						break;
				}
				notifyRows();
			} else if ((PREFIX + "broadcast.POSITION_CHANGED").equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			} else if ((PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
				String text = intent.getStringExtra(PREFIX + "extra.NOW_PLAYING_TEXT");
				// No text reads no_track; after a stop a track's title is blanked instead.
				if (text == null || text.length() == 0) {
					text = noTrack;
				} else if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(noTrack)) {
					text = "";
				}
				setTrackTitle(text);
			} else if ((PREFIX + "broadcast.ERROR").equals(action)) {
				String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	};

	/** Audio616553_PlaylistManager's answers. */
	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String broadcast = Audio616553_PlaylistManager.getActionPrefix() + "broadcast.";
			boolean loaded = (broadcast + "PLAYLIST_LOADED").equals(action);
			if (loaded || (broadcast + "PLAYLIST_EXPANDED").equals(action)) {
				// The player takes the new list if it has none or plays the one shown until now.
				boolean handOver = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes the user chose win over those in the file.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist received = Audio616553_PlaylistManager.getSharedPlaylist();
				if (received != null) {
					playlist = received;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// An expanded list was saved by the manager already.
					if (loaded) {
						savePlaylist();
					}
					if (handOver) {
						handOver(playlist);
					}
					if (loaded) {
						refreshPlaybackUi();
						blinkIfPaused();
					}
				}
				if (!loaded) {
					stopRefreshAnimation();
				}
			} else if ((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
				expandPlaylist();
			} else if ((broadcast + "ERROR").equals(action)) {
				String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
				if (status != null && LoadState.valueOf(status) == LoadState.ERROR_EXPANDING) {
					stopRefreshAnimation();
				}
			}
		}
	};

	/* ****************************************************************************************** */
	/* MivorioActivity                                                                            */
	/* ****************************************************************************************** */

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/** The control strip takes the toolbar's colour and its controls the text colour. */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		if (swatchColor != -1) {
			findViewById(R.id.music_controls).setBackgroundColor(swatchColor);
		}
		applyToolbarColors(textColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/* ****************************************************************************************** */
	/* Activity                                                                                   */
	/* ****************************************************************************************** */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio616553_activity_title);
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		stub.setLayoutResource(R.layout.music_controls);
		stub.inflate();
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
			findViewById(id).setOnClickListener(this);
		}
		currentTimeView = (TextView)findViewById(R.id.time_current);
		totalTimeView = (TextView)findViewById(R.id.time_total);
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		appLabelId = AppInfo.getLabelId(this);
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		autoPlayTrack = getIntent().getIntExtra("AutoPlayTrack", -1);
		// While the manager loads or expands, its broadcast brings the playlist.
		if (!Audio616553_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio616553_track_types, R.array.Audio616553_track_files);
			if (playlistExpandable) {
				refreshAvailable = true;
				// While track info shows or is on its way, a saved list of any age will do.
				loadPlaylist(showingTrackInfo || pendingItem != null ? 0L : MAX_AGE);
			} else {
				playlist = newPlaylist().fromResources(this, R.array.Audio616553_track_files, R.array.Audio616553_track_titles,
					R.array.Audio616553_track_descriptions, R.array.Audio616553_track_types).build();
				refreshPlaylistAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = refreshAvailable = Playlist.isExpandable(this, R.array.Audio616553_track_types, R.array.Audio616553_track_files);
			}
			if (Audio616553_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		applyToolbarColors(-1);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (!serviceBinding && !serviceBound) {
			serviceBinding = true;
			Intent start = new Intent(PREFIX + "audio.action.START", null, this, AudioService.class);
			bindService(start.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0), audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}
		IntentFilter audioFilter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR"}) {
			audioFilter.addAction(PREFIX + "broadcast." + action);
		}
		audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(audioReceiver, audioFilter);
		IntentFilter playlistFilter = new IntentFilter();
		for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
			playlistFilter.addAction(Audio616553_PlaylistManager.getActionPrefix() + "broadcast." + action);
		}
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		refreshPlaybackUi();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Back on an expandable list: an expanded one is expanded again, a saved one reloaded
		// when it is older than a day.
		if (playlistExpandable) {
			AdHelper.refresh();
			LoadState status = Audio616553_PlaylistManager.getStatus(this);
			if (status == LoadState.EXPANDED) {
				expandPlaylist();
			} else if (status == LoadState.SAVED) {
				loadPlaylist(MAX_AGE);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Audio616553_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		broadcastManager.unregisterReceiver(audioReceiver);
		broadcastManager.unregisterReceiver(playlistReceiver);
		// The progress updater stops with the seek bar; onStart looks both up again.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A look-up that is still running must not act on a destroyed screen.
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			trackInfoScrollY = trackInfoView.getScrollY();
			outState.putInt("TrackInfoScrollY", trackInfoScrollY);
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", refreshAvailable);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/* ****************************************************************************************** */
	/* Options menu                                                                               */
	/* ****************************************************************************************** */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
		MenuItem share = menu.findItem(R.id.share);
		share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		share.setIcon(R.drawable.ic_share_black_24dp);
		// A refresh asked for before the menu existed starts spinning now.
		if (refreshAvailable) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(getMenuInflater(), menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(getShuffleMode() == Playlist.ShuffleMode.SHUFFLE ? R.id.shuffle_mode_on : R.id.shuffle_mode_off).setChecked(true);
		Playlist.RepeatMode repeatMode = getRepeatMode();
		menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
			: repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.goto_current_track) {
			if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
				layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
			} else {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			}
			return true;
		} else if (id == R.id.refresh) {
			// The list position is kept, so the new list opens at the same row.
			savePlaybackState();
			expandPlaylist();
			return true;
		} else if (id == R.id.share) {
			// What plays, with a remote track's link; else the list's current track.
			String text = "";
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					text = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem current = audioService.getCurrentItem();
				if (current != null && current.isRemote()) {
					text += (text.length() > 0 ? " " : "") + current.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				text = describeItem(playlist.getCurrentItem());
			}
			share(text);
			return true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				command(audioService.getStopAction());
			}
			return true;
		} else if (id == R.id.shuffle_mode_off || id == R.id.shuffle_mode_on) {
			setShuffleMode(id == R.id.shuffle_mode_on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if ((id == R.id.repeat_mode_off || id == R.id.repeat_mode_single || id == R.id.repeat_mode_all) && playlist != null) {
			setRepeatMode(id == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK
				: id == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS : Playlist.RepeatMode.OFF, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/* ****************************************************************************************** */
	/* The list and the control strip                                                             */
	/* ****************************************************************************************** */

	@Override
	public void onItemClick(int position) {
		// RecyclerView gives -1 for a row that is gone.
		if (position >= 0) {
			playTrackAt(position);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				handOver(playlist);
				// Play resumes the list's current track.
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra(AudioService.EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
				startService(intent.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0));
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				command(audioService.getPauseAction());
			}
		} else if (id == R.id.prev || id == R.id.next) {
			// While the player plays this list it moves; otherwise only the list's cursor does.
			if (isPlayingThisPlaylist()) {
				command(id == R.id.prev ? audioService.getRewindAction() : audioService.getSkipAction());
			} else if (playlist == null) {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			} else {
				if (id == R.id.prev) {
					playlist.previous();
				} else {
					playlist.next(Playlist.AdvanceReason.MANUAL);
				}
				notifyRows();
			}
		} else if (id == R.id.indicator_shuffle) {
			boolean on = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
			setShuffleMode(on ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
				getString(on ? R.string.audio_shuffle_is_on : R.string.audio_shuffle_is_off));
		} else if (id == R.id.indicator_repeat) {
			// OFF, then the current track, then all tracks.
			switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				default:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/** The row's current track moves there first, so it is marked even if it cannot play. */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter == null || adapter.getItem(position) == null || audioService == null) {
			return;
		}
		handOver(playlist);
		audioService.setAutoResume(false);
		Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		startService(intent.putExtra(AudioService.EXTRA_TRACK_INDEX, position));
		// The strip takes the new track's title.
		trackTitleView = null;
		if (serviceBound) {
			refreshPlaybackUi();
		} else {
			serviceBinding = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
	}

	private void handOver(Playlist list) {
		audioService.setPlaylist(list);
		audioService.retryCount = 0;
	}

	private void command(String action) {
		startService(new Intent(action, null, this, audioService.getClass()));
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void notifyRows() {
		if (recyclerView.getAdapter() != null) {
			recyclerView.getAdapter().notifyDataSetChanged();
		}
	}

	/** The strip is live only while the player plays this screen's list. */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (!isPlayingThisPlaylist()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlinkingTitle();
			notifyRows();
			return;
		}
		seekBar.setEnabled(true);
		seekBar.setProgress(0);
		if (audioService.hasTrack()) {
			int duration = audioService.getDuration();
			seekBar.setMax(duration);
			// An error text or a stream's title from the broadcasts stays.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int position = audioService.getPosition();
			seekBar.setProgress(Math.max(position, 0));
			setCurrentTimeText(TimeFormat.format(position));
			setTotalTimeText(TimeFormat.format(duration));
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
		seekBar.setOnSeekBarChangeListener(seekListener);
		updatePlayPauseButtons(audioService.isPlaying());
	}

	private void resetProgress() {
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		trackTitleView.setText(title);
	}

	private void setCurrentTimeText(String text) {
		currentTimeView.setText(text);
	}

	private void setTotalTimeText(String text) {
		totalTimeView.setText(text);
	}

	/** Pause shows instead of play only while this screen's list plays. */
	private void updatePlayPauseButtons(boolean playing) {
		boolean ours = playing && isPlayingThisPlaylist();
		findViewById(R.id.play).setVisibility(ours ? View.GONE : View.VISIBLE);
		findViewById(R.id.pause).setVisibility(ours ? View.VISIBLE : View.GONE);
	}

	private void blinkIfPaused() {
		if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
			blinkHelper.start();
		}
	}

	private void stopBlinkingTitle() {
		blinkHelper.stop();
		currentTimeView.setVisibility(View.VISIBLE);
	}

	/** -1 takes the text colour of the toolbar's theme; off indicators take its dimmed form. */
	private void applyToolbarColors(int color) {
		int toolbarThemeResId = ThemeColors.getThemeResId(this, R.attr.toolbar_theme);
		if (color != -1) {
			accentColor = color;
		} else if (toolbarThemeResId != 0) {
			accentColor = ThemeColors.getContrastColor(ThemeColors.loadTheme(this, toolbarThemeResId));
		}
		mutedColor = toolbarThemeResId != 0 ? ThemeColors.getDimmedColor(ThemeColors.loadTheme(this, toolbarThemeResId), accentColor) : accentColor;
		for (int id : new int[] {R.id.play, R.id.pause, R.id.prev, R.id.next}) {
			((ImageView)findViewById(id)).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		for (int id : new int[] {R.id.track_title, R.id.time_current, R.id.time_total}) {
			((TextView)findViewById(id)).setTextColor(accentColor);
		}
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		((ImageView)findViewById(R.id.indicator_shuffle)).setColorFilter(mode == Playlist.ShuffleMode.SHUFFLE ? accentColor : mutedColor, PorterDuff.Mode.SRC_IN);
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
		indicator.setImageResource(mode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
		indicator.setColorFilter(mode == Playlist.RepeatMode.OFF ? mutedColor : accentColor, PorterDuff.Mode.SRC_IN);
	}

	/** One toast, so quick taps replace its text. */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(text);
			toast.show();
		}
	}

	/* ****************************************************************************************** */
	/* Shuffle and repeat, kept in the preferences every screen shares                            */
	/* ****************************************************************************************** */

	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev894708.app1061107.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		return Playlist.ShuffleMode.valueOf(getPrefs().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getPrefs().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/** The toast text is optional. */
	private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist playing = audioService != null ? audioService.getPlaylist() : null;
		if (playing != null) {
			playing.shuffleMode = mode;
			// The player's list is shuffled only when it is not in the order just shuffled above
			// (most often it is the same list), so the rows and the player agree.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !playing.hasSameOrder(playlist))) {
				playing.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		getPrefs().edit().putString("PLAYLIST_MODE", mode.name()).commit();
		showToast(text);
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String text) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		getPrefs().edit().putString("REPEAT_MODE", mode.name()).commit();
		showToast(text);
	}

	/* ****************************************************************************************** */
	/* The playlist, through Audio616553_PlaylistManager                                          */
	/* ****************************************************************************************** */

	/** An empty list of this screen: its id and asset folder, modes and owner. */
	private Playlist.PlaylistExpander newPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio616553/playlist_1061107_894708_616553";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		return expander;
	}

	private Intent managerIntent(String action) {
		Intent intent = new Intent(Audio616553_PlaylistManager.getActionPrefix() + "action." + action, null, this, Audio616553_PlaylistManager.class);
		return intent.putExtra(MANAGER_EXTRA + "FILENAME", PLAYLIST_FILE);
	}

	/** The answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED for a missing or older file. */
	private void loadPlaylist(long maxAge) {
		startService(managerIntent("LOAD").putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", maxAge));
	}

	private void savePlaylist() {
		Audio616553_PlaylistManager.setSharedPlaylist(playlist);
		startService(managerIntent("SAVE"));
	}

	/** The manager fills an empty list from the arrays, fetching the feeds, and saves it. */
	private void expandPlaylist() {
		Audio616553_PlaylistManager.setSharedPlaylist(newPlaylist().build());
		Intent intent = managerIntent("EXPAND");
		intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio616553_track_files);
		intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio616553_track_titles);
		intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio616553_track_descriptions);
		intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio616553_track_types);
		startService(intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true));
		startRefreshAnimation();
	}

	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.expandActionView();
			refreshSpinning = false;
		} else {
			// once the options menu is there
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			refreshMenuItem.collapseActionView();
		}
		refreshSpinning = false;
	}

	/** Shows the list at the saved row; a track the launching intent asks for plays. */
	private void refreshPlaylistAdapter() {
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter == null) {
			recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio616553));
		} else {
			adapter.setPlaylist(playlist);
		}
		layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
		playAutoPlayTrack();
	}

	/** A track the launching intent asks for plays; a player that plays, or is paused on this list, is not interrupted. */
	private void playAutoPlayTrack() {
		if (playlist != null && audioService != null && autoPlayTrack >= 0) {
			if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		}
	}

	/**
	 * A player that plays another copy of this list goes on with its track in the new copy; the new
	 * list takes the player's state.
	 */
	private void mergePlaylist(Playlist list) {
		if (audioService == null || list == null) {
			return;
		}
		Playlist playing = audioService.getPlaylist();
		if (playing != null) {
			if (!playing.matches(playlist)) {
				if (!playing.isSamePlaylist(list)) {
					return;
				}
				// The player's index counts only while it points at the track it plays.
				int index = playing.getCurrentIndex();
				AudioItem current = audioService.getCurrentItem();
				if (index == -1 || !AudioItem.areSame(playing.getItem(index), current)) {
					index = current == null ? -1 : list.indexOf(current);
					if (index == -1 && current != null) {
						index = list.indexOfUrl(current.uri);
					}
				}
				if (list.isValidIndex(index)) {
					list.setCurrentIndex(index);
				}
			}
			list.playerState = audioService.getState();
		}
		handOver(list);
	}

	/** The first fully shown row, where the list opens next time. */
	private void savePlaybackState() {
		int row = layoutManager.findFirstCompletelyVisibleItemPosition();
		getPreferences(MODE_PRIVATE).edit().putInt("listIndex", Math.max(row, 0)).commit();
	}

	/* ****************************************************************************************** */
	/* The context menu: track info, sounds, share and the download cache                       */
	/* ****************************************************************************************** */

	/** Group 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share; the item id is the row. */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		if (isCellularPhone()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}
		menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		menu.add(4, position, 0, R.string.audio_context_menu_share);
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int position = menuItem.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(menuItem);
		}
		AudioItem item = playlist != null ? playlist.getItem(position) : null;
		boolean remote = item != null && item.isDownloadable() && !item.type.isLiveStream();
		switch (menuItem.getGroupId()) {
			case 6:
				// The progress dialog starts the look-up (onPrepareDialog).
				if (item != null) {
					pendingItem = item;
					showDialog(3);
				}
				return true;
			case 1:
			case 2:
			case 3:
				// First the right to change system settings, then to write to storage.
				if (canWriteSettings()) {
					requestStoragePermission(menuItem.getGroupId(), position);
				} else {
					requestWriteSettingsPermission(menuItem.getGroupId(), position);
				}
				return true;
			case 4:
				if (item != null) {
					share(describeItem(item));
				} else {
					Toast.makeText(this, playlist == null ? R.string.error_no_playlist : R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
				return true;
			case 11:
				if (remote) {
					downloadAndPlay(position, item);
				}
				return true;
			case 12:
				if (remote && cacheService != null) {
					cacheService.startDownload(item.uri);
				} else if (remote) {
					startService(cacheIntent("DOWNLOAD", item).putExtra(PREFIX + "extra.AUTOPLAY", false));
				}
				return true;
			case 13:
				if (item != null && cacheService != null) {
					cacheService.cancelDownload(item.uri);
				}
				return true;
			case 14:
			case 15:
				playTrackAt(position);
				return true;
			case 16:
			case 17:
				// Pause and stop act on this list's current track only.
				if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					command(menuItem.getGroupId() == 16 ? audioService.getPauseAction() : audioService.getStopAction());
				}
				return true;
			case 18:
				// The playing track starts over; any other loses its saved position.
				if (audioService != null && playlist != null) {
					if (isPlayingThisPlaylist() && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);
					}
					if (cacheService != null) {
						cacheService.setProgress(playlist.getItemUri(position), 0);
					}
					notifyRows();
				}
				return true;
			case 19:
				if (item != null && cacheService != null) {
					cacheService.deleteCached(item.uri);
				} else if (item != null) {
					startService(cacheIntent("DELETE", item));
				}
				return true;
			default:
				return super.onContextItemSelected(menuItem);
		}
	}

	private Intent cacheIntent(String action, AudioItem item) {
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, getApplicationContext(), AudioCacheService.class);
		return intent.putExtra(PREFIX + "extra.FROM_URI", item.uri);
	}

	/**
	 * The cache fires the play intent once the file is in. It carries the load intent of this
	 * screen's playlist file, for a player that has no list by then.
	 */
	private void downloadAndPlay(int position, AudioItem item) {
		Intent play = new Intent(PREFIX + "audio.action.PLAY", null, this, AudioService.class);
		play.putExtra(AudioService.EXTRA_TRACK_INDEX, position);
		play.putExtra(AudioService.EXTRA_PLAYER_TYPE, 0);
		play.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
		play.putExtra(AudioService.EXTRA_PLAYLIST_MANAGER_PREFIX, Audio616553_PlaylistManager.getActionPrefix());
		if (item.title != null && !item.title.isEmpty()) {
			play.putExtra(AudioService.EXTRA_TITLE, item.title);
		}
		// A PendingIntent is told apart by its request code, not its extras: each gets a new one.
		Intent load = Audio616553_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
		play.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this, IdGenerator.next(), load, PendingIntent.FLAG_IMMUTABLE));
		PendingIntent autoplay = PendingIntent.getService(this, IdGenerator.next(), play, PendingIntent.FLAG_IMMUTABLE);
		// The list file is written first, so the LOAD that the PLAY carries finds it.
		savePlaylist();
		if (cacheService != null) {
			cacheService.download(item.uri, false, true, autoplay);
		} else {
			startService(cacheIntent("DOWNLOAD", item).putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", autoplay));
		}
	}

	/** "Listening to Song (Artist, Album, 1999)", with a remote track's link; "" for nothing. */
	private String describeItem(AudioItem item) {
		String text = item.uri != null ? item.uri : "";
		if (item.title != null && item.title.length() > 0) {
			StringBuilder details = new StringBuilder();
			for (String tag : new String[] {item.artist, item.album, item.year}) {
				if (tag != null && tag.length() > 0) {
					details.append(details.length() > 0 ? ", " : "").append(tag);
				}
			}
			text = item.title + (details.length() > 0 ? " (" + details + ")" : "") + (item.isRemote() ? " " + item.uri : "");
		}
		return text.length() > 0 ? getString(R.string.listening_to, text) : "";
	}

	/** Without a text, the app's name is shared. */
	private void share(String text) {
		if (text.length() == 0) {
			text = getString(R.string.listening_to, AppInfo.getName(this, appLabelId));
		}
		startActivity(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
	}

	/* ****************************************************************************************** */
	/* Set as ringtone, notification or alarm sound                                              */
	/* ****************************************************************************************** */

	/** Granted before API 23, at install. */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
	}

	/** A device without a TelephonyManager counts as a phone. */
	private boolean isCellularPhone() {
		TelephonyManager telephony = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/** RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
	private String getSoundTypeLabel(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/** OK runs the action; cancel drops the pending sound. */
	private void showConfirmDialog(int message, final Runnable onConfirm) {
		DialogInterface.OnClickListener buttons = (dialog, which) -> {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				onConfirm.run();
			} else {
				pendingType = pendingPosition = -1;
			}
		};
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, buttons).setNegativeButton(android.R.string.cancel, buttons)
			.setOnCancelListener(dialog -> pendingType = pendingPosition = -1).create().show();
	}

	/**
	 * The request's type (1, 2 or 3) is its request code too. Types 1 and 2 are RingtoneManager's
	 * TYPE_RINGTONE and TYPE_NOTIFICATION; 3 stands for TYPE_ALARM.
	 */
	private void requestStoragePermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
		if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
			setAsSound(position, type == 3 ? RingtoneManager.TYPE_ALARM : type);
			pendingType = pendingPosition = -1;
		} else if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
			showConfirmDialog(R.string.file_save_permission_request,
				() -> ActivityCompat.requestPermissions(this, new String[] {permission}, pendingType));
		} else {
			ActivityCompat.requestPermissions(this, new String[] {permission}, type);
		}
	}

	/** The system's page for it; the sound waits in the pending fields until onActivityResult. */
	private void requestWriteSettingsPermission(int type, int position) {
		pendingType = type;
		pendingPosition = position;
		showConfirmDialog(R.string.write_settings_permission_request, () -> startActivityForResult(
			new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())), WRITE_SETTINGS_REQUEST));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == WRITE_SETTINGS_REQUEST) {
			if (!canWriteSettings()) {
				pendingType = pendingPosition = -1;
			} else if (pendingType != -1 && pendingPosition != -1) {
				requestStoragePermission(pendingType, pendingPosition);
			}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode >= 1 && requestCode <= 3) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsSound(pendingPosition, requestCode == 3 ? RingtoneManager.TYPE_ALARM : requestCode);
			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingType = pendingPosition = -1;
	}

	/** SetRingtoneService copies the sound and makes it the default; each refusal is a toast. */
	private void setAsSound(int position, int type) {
		AudioItem item = playlist != null && playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		String problem = null;
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			problem = getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type));
		} else if (playlist == null) {
			problem = getString(R.string.error_no_playlist);
		} else if (item == null) {
			problem = getString(R.string.error_could_not_get_selected_item);
		} else if (item.type.isLiveStream()) {
			problem = getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type));
		} else if (type == RingtoneManager.TYPE_RINGTONE && !isCellularPhone()) {
			problem = getString(R.string.unable_to_set_ringtone_on_wifi);
		}
		if (problem != null) {
			Toast.makeText(this, problem, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.PREFIX + "AUDIO_ITEM", item);
		intent.putExtra(SetRingtoneService.PREFIX + "AUDIO_FOLDER", playlist.folder);
		startService(intent.putExtra(SetRingtoneService.PREFIX + "RINGTONE_TYPE", type));
	}

	/* ****************************************************************************************** */
	/* Track info                                                                                 */
	/* ****************************************************************************************** */

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> showingTrackInfo = false)
				.setOnCancelListener(dialog -> showingTrackInfo = false).create();
		} else if (id == 3) {
			// Cancelling stops the look-up; the dialog is removed so it is made anew next time.
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			progress.setIndeterminate(true);
			progress.setOnCancelListener(dialog -> {
				if (pendingTask != null) {
					pendingTask.cancel(true);
					pendingTask = null;
					pendingItem = null;
					removeDialog(3);
				}
			});
			return progress;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * Dialog 2 shows the details found, each under its heading. Dialog 3 starts the look-up for the
	 * pending item, whose answer reaches the helpers: a live stream's status page through
	 * Audio616553ItemListener, a file's tags through Audio616553TrackInfoListener, an asset that can't be
	 * opened through Audio616553NoInfoRunnable, and no item at all through Audio616553ToastRunnable.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2 && showingTrackInfo && trackInfoView != null) {
			boolean untitled = trackInfoTitle == null || trackInfoTitle.length() == 0;
			((TextView)trackInfoView.findViewById(R.id.title_text)).setText(untitled ? getString(R.string.track_has_no_title) : trackInfoTitle);
			showTrackInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
			showTrackInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
			showTrackInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
			showTrackInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
			if (showTrackInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
				// once the dialog has laid out the description: the offset saved across recreation
				trackInfoView.post(() -> trackInfoView.scrollTo(0, trackInfoScrollY));
			}
		} else if (id == 3) {
			AudioItem item = pendingItem;
			if (item == null) {
				uiHandler.post(new Audio616553ToastRunnable(this));
			} else if (item.type.isLiveStream()) {
				// A stream whose status page failed last time shows at once, without one.
				if (hasNewHtml(item.uri)) {
					PlaybackListener task = new PlaybackListener(new Audio616553ItemListener(this, item));
					pendingTask = task;
					task.execute(item.uri);
				} else {
					showTrackInfo(item, ShoutcastInfo.empty());
				}
			} else if (item.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(new Audio616553TrackInfoListener(this, item));
				pendingTask = task;
				// An asset lies in the playlist's folder: "Audio616553/low.wav".
				String folder = playlist != null ? playlist.folder : null;
				try {
					task.execute(getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri));
				} catch (IOException e) {
					pendingTask = null;
					pendingItem = null;
					uiHandler.post(new Audio616553NoInfoRunnable(this, item));
				}
			} else {
				StreamInfoTask task = new StreamInfoTask(new Audio616553TrackInfoListener(this, item));
				pendingTask = task;
				task.execute(item.uri);
			}
		}
	}

	/** A detail shows, with its heading and line, only when it has a value. */
	private boolean showTrackInfoRow(int heading, int line, int text, String value) {
		boolean shown = value != null && value.length() > 0;
		for (int view : new int[] {heading, line, text}) {
			trackInfoView.findViewById(view).setVisibility(shown ? View.VISIBLE : View.GONE);
		}
		((TextView)trackInfoView.findViewById(text)).setText(value);
		return shown;
	}

	/** Null, or the stream whose status page failed last, is not new. */
	private boolean hasNewHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * A live stream's status (or ShoutcastInfo.empty() for none) into dialog 2. The look-up ends at
	 * once; the dialogs change on the main thread, so a task's thread may call it.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		pendingTask = null;
		pendingItem = null;
		uiHandler.post(() -> {
			removeDialog(3);
			String line = System.getProperty("line.separator");
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
			if (info != null && info != ShoutcastInfo.empty()) {
				// "Radio", a blank line, the song on air; a status other than 0 is on air.
				if (info.getSongTitle().length() > 0) {
					trackInfoTitle = item.title + line + line + info.getSongTitle();
				}
				trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
					+ getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line
					+ getString(R.string.metadata_peak_listeners, info.peakListeners) + line
					+ getString(R.string.metadata_max_listeners, info.maxListeners) + line
					+ getString(R.string.metadata_bitrate, info.bitrate);
			}
			trackInfoArtist = "";
			trackInfoAlbum = "";
			trackInfoYear = "";
			trackInfoDescription = item.description;
			trackInfoScrollY = 0;
			showingTrackInfo = true;
			showDialog(2);
		});
	}

	/** The look-up has ended. */
	void clearTrackInfo() {
		pendingTask = null;
	}

	/** The dialog opens at its top. */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/** No item waits for its track info any more. */
	void refreshTrackInfoState() {
		pendingItem = null;
	}
}
