package com.mivorio.dev894708.app1061107;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The player every screen binds and starts, and the base of SoundboardService. It plays the
 * playlist handed to it from its current index (assets from the playlist's folder, remote files
 * and live streams by URL), moves on by the repeat mode when a track ends, keeps a notification
 * while playing, holds audio focus and tells the screens what it does through local broadcasts.
 */
public class AudioService extends Service
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/** Its name() travels in the STATE extra and is read back with valueOf. */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	static final String PREFIX = "com.mivorio.dev894708.app1061107.";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";

	private static final int MAX_RETRIES = 1;
	private static final String CHANNEL_ID = "audio_player";
	/** The manager's STATUS answers that end a wait for a playlist: its load failed or was cancelled. */
	private static final List<String> FAILED_LOADS = Arrays.asList(LoadState.NOT_FOUND.name(), LoadState.ERROR_LOADING.name(), LoadState.CANCELLED_LOADING.name());

	/** The running AudioService (not a subclass), which the PlaylistManagers' hooks reach. */
	private static volatile AudioService running;

	PlaybackState m_PlaybackState = PlaybackState.Stopped;
	ManagedMediaPlayer mMediaPlayer;
	AudioFocusHelper audioFocusHelper;
	AudioFocusState audioFocusState = AudioFocusState.NoFocus;
	/** Failed starts of the current track, reset when a track starts; the screens also reset it whenever they take control. */
	public int retryCount;

	private Playlist playlist;
	private AudioItem currentItem;
	/** The downloaded file a remote current track plays from, or null when it plays from its URL. */
	private String cachedFile;
	private String nowPlayingText = "";
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	/** Set when focus is lost for a while, so playback resumes when it comes back. */
	private boolean autoResume;
	private AudioFocusRequest focusRequest;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	/** An auto-play PLAY waiting for its playlist to be loaded: the playlist's id and the track. */
	private String awaitedPlaylistId;
	private int awaitedTrack;
	private BroadcastReceiver managerReceiver;

	private final Runnable positionTicker = new Runnable() {
		@Override
		public void run() {
			int position = getPosition();
			broadcastManager.sendBroadcast(broadcast("broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", position));
			onSeekPosition(currentItem.uri, position);
			handler.postDelayed(this, 1000);
		}
	};

	/* ****************************************************************************************** */
	/* Service                                                                                    */
	/* ****************************************************************************************** */

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioFocusHelper = new AudioFocusHelper(this);
		if (Build.VERSION.SDK_INT >= 26)
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_channel), NotificationManager.IMPORTANCE_LOW));
		if (getServiceType() == 0)
			running = this;
	}

	@Override
	public void onDestroy() {
		if (running == this)
			running = null;
		stopWaiting();
		releasePlayer();
		releaseAudioFocus();
		removeNotification();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent == null ? null : intent.getAction();
		if (getPlayAction().equals(action))
			handlePlay(intent);
		else if (getPauseAction().equals(action))
			handlePause(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
		else if (getStopAction().equals(action))
			handleStop();
		else if (getSkipAction().equals(action))
			handleSkip();
		else if (getRewindAction().equals(action))
			handleRewind();
		else if ((PREFIX + "audio.action.URL").equals(action))
			handleUrl(intent);
		else if ((PREFIX + "audio.action.PAUSE_IF_PLAYING").equals(action))
			handlePauseIfPlaying();
		else if ((PREFIX + "audio.action.PLAY_IF_PAUSED").equals(action))
			handlePlayIfPaused(intent);
		return START_NOT_STICKY;
	}

	/* ****************************************************************************************** */
	/* What the screens call                                                                      */
	/* ****************************************************************************************** */

	public String getPlayAction() {
		return PREFIX + "audio.action.PLAY";
	}

	public String getPauseAction() {
		return PREFIX + "audio.action.PAUSE";
	}

	public String getStopAction() {
		return PREFIX + "audio.action.STOP";
	}

	public String getSkipAction() {
		return PREFIX + "audio.action.SKIP";
	}

	public String getRewindAction() {
		return PREFIX + "audio.action.REWIND";
	}

	public PlaybackState getState() {
		return m_PlaybackState;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** A track is prepared, so its position and duration are known. */
	public boolean hasTrack() {
		return mMediaPlayer != null && mMediaPlayer.supports(ManagedMediaPlayer.Operation.SEEK_TO);
	}

	public int getPosition() {
		return hasTrack() ? mMediaPlayer.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return hasTrack() ? mMediaPlayer.getDuration() : -1;
	}

	public boolean isPlaying() {
		return m_PlaybackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return m_PlaybackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return m_PlaybackState == PlaybackState.Stopped;
	}

	/** The track comes from the network rather than from the app's assets or the download cache. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset() && cachedFile == null;
	}

	public void seekTo(int position) {
		if (hasTrack())
			mMediaPlayer.seekTo(position);
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null)
			playlist.repeatMode = repeatMode;
	}

	/**
	 * A PlaylistManager read a playlist from its file (on the manager's worker thread). A player
	 * whose auto-play PLAY waits for that playlist takes it and plays the track it was asked for.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && loaded.id != null && loaded.id.equals(service.awaitedPlaylistId)) {
					service.playlist = loaded;
					service.handlePlay(new Intent().putExtra(EXTRA_TRACK_INDEX, service.awaitedTrack));
				}
			}
		});
	}

	/** A PlaylistManager expanded this list into a new one; a player still holding it drops it. */
	public static void onPlaylistExpanded(final Playlist source) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && service.playlist == source)
					service.playlist = null;
			}
		});
	}

	/* ****************************************************************************************** */
	/* Commands                                                                                   */
	/* ****************************************************************************************** */

	/**
	 * Plays TRACK_INDEX (-1: the current track, or the first), or resumes it when it is the
	 * track the player holds. With a PLAYLIST_ID that is not the playlist it holds, it loads that
	 * playlist through PLAYLIST_LOAD_INTENT first and shows TITLE meanwhile.
	 */
	void handlePlay(Intent intent) {
		retryCount = 0;
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		int track = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			awaitPlaylist(intent, playlistId, track);
			return;
		}
		stopWaiting();
		if (playlist == null)
			return;
		int index = track == -1 ? playlist.getCurrentIndex() : track;
		if (mMediaPlayer != null && mMediaPlayer.supports(ManagedMediaPlayer.Operation.START)
				&& AudioItem.areSame(currentItem, playlist.getItem(index))) {
			playlist.setCurrentIndex(index);
			play();
			return;
		}
		playlist.setCurrentIndex(index);
		if (playlist.getCurrentIndex() == -1)
			playlist.next(Playlist.AdvanceReason.MANUAL);
		playCurrent();
	}

	/** Pauses a started track; a PAUSE that finds the player stopped only repeats its state, unless ignoreIfStopped. */
	void handlePause(boolean ignoreIfStopped) {
		autoResume = false;
		if (mMediaPlayer != null && mMediaPlayer.supports(ManagedMediaPlayer.Operation.PAUSE)) {
			mMediaPlayer.pause();
			handler.removeCallbacks(positionTicker);
			setPlaybackState(PlaybackState.Paused);
			updateNotification(getCurrentTitle());
			onPlaybackPaused();
		} else if (isStopped() && !ignoreIfStopped) {
			setPlaybackState(PlaybackState.Stopped);
		}
	}

	void handleStop() {
		autoResume = false;
		stopWaiting();
		releasePlayer();
		currentItem = null;
		nowPlayingText = "";
		releaseAudioFocus();
		removeNotification();
		setPlaybackState(PlaybackState.Stopped);
		onPlaybackStopped();
		stopSelf();
	}

	void handleSkip() {
		if (playlist != null) {
			playlist.next(Playlist.AdvanceReason.MANUAL);
			playCurrent();
		}
	}

	void handleRewind() {
		if (playlist != null) {
			playlist.previous();
			playCurrent();
		}
	}

	/** Plays the intent's data URL as a list of its own. */
	void handleUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			retryCount = 0;
			playlist = new Playlist(url, Collections.singletonList(new AudioItem(url, null, null, AudioItem.SourceType.REMOTE_FILE)));
			playlist.setCurrentIndex(0);
			playCurrent();
		}
	}

	void handlePauseIfPlaying() {
		if (isPlaying())
			handlePause(true);
	}

	void handlePlayIfPaused(Intent intent) {
		if (isPaused())
			handlePlay(intent);
	}

	/* ****************************************************************************************** */
	/* Player                                                                                     */
	/* ****************************************************************************************** */

	@Override
	public void onPrepared(MediaPlayer player) {
		play();
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		onPlaybackCompleted();
		if (playlist != null)
			playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		playCurrent();
	}

	/** Tries the track again MAX_RETRIES times, then stops and broadcasts ERROR. */
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		if (retryCount < MAX_RETRIES) {
			retryCount++;
			playCurrent();
		} else {
			String title = getCurrentTitle();
			handleStop();
			sendError(getString(R.string.audio_error_playing, title));
		}
		return true;
	}

	/** SoundboardService's onPrepared calls it too, so the retry count is reset here. */
	void startPlayback() {
		retryCount = 0;
		requestAudioFocus();
		mMediaPlayer.start();
		handler.removeCallbacks(positionTicker);
		handler.post(positionTicker);
		onPlaybackStarted();
	}

	void setPlaybackState(PlaybackState state) {
		m_PlaybackState = state;
		if (playlist != null)
			playlist.playerState = state;
		broadcastManager.sendBroadcast(broadcast("broadcast.STATE_CHANGED").putExtra(PREFIX + "extra.STATE", state.name())
				.putExtra(EXTRA_PLAYER_TYPE, getServiceType()));
	}

	String getCurrentTitle() {
		if (currentItem == null)
			return "";
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	/** The notification while a track plays or is paused; it opens the playlist's screen. */
	void updateNotification(String text) {
		boolean paused = isPaused();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_audio_notification)
				.setContentTitle(text)
				.setOngoing(!paused)
				.setContentIntent(openScreenIntent())
				.addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
						getString(paused ? R.string.audio_action_play : R.string.audio_action_pause), commandIntent(paused ? getPlayAction() : getPauseAction()))
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_action_stop), commandIntent(getStopAction()));
		Notification notification = builder.build();
		if (paused) {
			stopForeground(false);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId(), notification);
		} else if (Build.VERSION.SDK_INT >= 29) {
			startForeground(notificationId(), notification, getForegroundType());
		} else {
			startForeground(notificationId(), notification);
		}
	}

	/* ****************************************************************************************** */
	/* Hooks and audio focus, which SoundboardService overrides                                   */
	/* ****************************************************************************************** */

	protected void onPlaybackStarted() {
	}

	protected void onPlaybackPaused() {
	}

	protected void onPlaybackStopped() {
	}

	protected void onPlaybackCompleted() {
	}

	protected void onCurrentStreamInfoChanged(String streamInfo) {
	}

	protected void onSeekPosition(String streamUrl, long position) {
	}

	/** The PLAYER_TYPE this player reports: 0 for the screens' player. */
	int getServiceType() {
		return 0;
	}

	int getForegroundType() {
		return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
	}

	AudioFocusRequest buildAudioFocusRequest() {
		if (focusRequest == null)
			focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(audioFocusHelper).build();
		return focusRequest;
	}

	void requestAudioFocus() {
		if (audioFocusState != AudioFocusState.Focused && (Build.VERSION.SDK_INT >= 26
				? audioFocusHelper.requestFocus(buildAudioFocusRequest()) : audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)))
			audioFocusState = AudioFocusState.Focused;
	}

	void releaseAudioFocus() {
		if (audioFocusState == AudioFocusState.Focused && (Build.VERSION.SDK_INT >= 26
				? audioFocusHelper.abandonFocus(buildAudioFocusRequest()) : audioFocusHelper.abandonFocus()))
			audioFocusState = AudioFocusState.NoFocus;
	}

	/** Pauses on a loss of focus; after a passing loss, playback resumes when focus comes back. */
	void onAudioFocusChange(int focusChange) {
		if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
			audioFocusState = AudioFocusState.Focused;
			if (autoResume && isPaused()) {
				autoResume = false;
				play();
			}
		} else {
			audioFocusState = AudioFocusState.NoFocus;
			if (isPlaying()) {
				handlePause(true);
				autoResume = focusChange != AudioManager.AUDIOFOCUS_LOSS;
			}
		}
	}

	/* ****************************************************************************************** */
	/* Private                                                                                    */
	/* ****************************************************************************************** */

	/** Starts the playlist's current track from the beginning, or stops at the end of the list. */
	private void playCurrent() {
		releasePlayer();
		currentItem = playlist == null ? null : playlist.getCurrentItem();
		if (currentItem == null) {
			handleStop();
			return;
		}
		broadcastManager.sendBroadcast(broadcast("broadcast.TRACK_CHANGED"));
		setNowPlayingText(getCurrentTitle());
		mMediaPlayer = new ManagedMediaPlayer();
		if (Build.VERSION.SDK_INT >= 21)
			mMediaPlayer.setAudioAttributes(getAudioAttributes());
		else
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
		setPlaybackState(PlaybackState.Preparing);
		try {
			if (currentItem.isAsset()) {
				AssetFileDescriptor asset = getAssets().openFd(playlist.folder == null ? currentItem.uri : playlist.folder + "/" + currentItem.uri);
				try {
					mMediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				} finally {
					asset.close();
				}
			} else {
				cachedFile = downloadedFile(currentItem.uri);
				mMediaPlayer.setDataSource(cachedFile != null ? cachedFile : currentItem.uri);
			}
			mMediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/** The file the download cache ("audio_cache.dat") keeps for a remote track, or null when there is none. */
	static String downloadedFile(String uri) {
		AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
		String path = cache != null && cache.isCached(uri) ? cache.getPath(uri) : null;
		return path != null && new File(path).exists() ? path : null;
	}

	private void play() {
		setPlaybackState(PlaybackState.Playing);
		updateNotification(getCurrentTitle());
		startPlayback();
	}

	private void releasePlayer() {
		handler.removeCallbacks(positionTicker);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	/** Waits for the playlist of an auto-play PLAY: asks its manager to load it, and gives up if a load of the manager fails. */
	private void awaitPlaylist(Intent intent, String playlistId, int track) {
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		if (loadIntent == null)
			return;
		stopWaiting();
		releasePlayer();
		playlist = null;
		currentItem = null;
		awaitedPlaylistId = playlistId;
		awaitedTrack = track;
		String title = intent.getStringExtra(EXTRA_TITLE);
		setNowPlayingText(title != null ? title : "");
		setPlaybackState(PlaybackState.Preparing);
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (managerPrefix != null) {
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent broadcast) {
					if (FAILED_LOADS.contains(broadcast.getStringExtra(PREFIX + "PlaylistManager.extra.STATUS"))) {
						handleStop();
						sendError(getString(R.string.audio_error_playlist_not_loaded));
					}
				}
			};
			IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(managerReceiver, filter);
		}
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			handleStop();
		}
	}

	private void stopWaiting() {
		awaitedPlaylistId = null;
		if (managerReceiver != null) {
			broadcastManager.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		broadcastManager.sendBroadcast(broadcast("broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text));
		onCurrentStreamInfoChanged(text);
	}

	/** AudioService and SoundboardService each keep their own notification. */
	private int notificationId() {
		return 1 + getServiceType();
	}

	private void removeNotification() {
		stopForeground(true);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(notificationId());
	}

	private void sendError(String message) {
		broadcastManager.sendBroadcast(broadcast("broadcast.ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", message));
	}

	private Intent broadcast(String action) {
		return new Intent(PREFIX + action).addCategory(Intent.CATEGORY_DEFAULT);
	}

	private PendingIntent commandIntent(String action) {
		return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Opens the screen that owns the playlist, which then shows the track being played. */
	private PendingIntent openScreenIntent() {
		if (playlist == null || playlist.ownerClassName == null)
			return null;
		Intent open = new Intent().setClassName(this, playlist.ownerClassName).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
				.putExtra("fromNotification", true).putExtra("AutoPlayTrack", playlist.getCurrentIndex());
		return PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
