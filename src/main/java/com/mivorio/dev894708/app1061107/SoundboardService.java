/*
 * Runs soundboard playback on top of AudioService, with onStartCommand dispatching intents that
 * carry its action strings to the inherited handlers. A play request that arrives while a sound is
 * already playing restarts that sound from the start. Audio focus is requested as transient and
 * duckable. An audio-becoming-noisy broadcast, registered in onCreate and unregistered in
 * onDestroy, feeds a pause back through the same dispatch. The playback lifecycle callbacks are
 * left empty.
 */
package com.mivorio.dev894708.app1061107;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class SoundboardService extends AudioService {

    /**
     * Built once and reused, so releasing focus hands the helper the same request object that
     * obtained it.
     */
    protected AudioFocusRequest audioFocusRequest = null;

    private BroadcastReceiver becomingNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The system sends this broadcast when output is about to move to the device speaker,
            // for example when headphones are unplugged. The intent goes straight into
            // onStartCommand on this instance, where its pause action reaches handlePause(true)
            // synchronously.
            if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                Intent pauseIntent = new Intent(SoundboardService.this.getPauseAction(), null, context, AudioService.class);
                pauseIntent.putExtra("com.mivorio.dev894708.app1061107.extra.IGNORE_PAUSE_IF_STOPPED", true);
                SoundboardService.this.onStartCommand(pauseIntent, 0, 0);
            }
        }
    };

    @Override
    protected final void onPlaybackStarted() {

    }

    @Override
    protected final void onPlaybackPaused() {

    }

    @Override
    protected final void onPlaybackStopped() {

    }

    @Override
    protected final void onPlaybackCompleted() {

    }

    @Override
    final void handlePlay(Intent intent) {
        // Rewinding first makes a repeated play request restart the current sound instead of
        // continuing it; this needs a player that reports seek support.
        if ((m_PlaybackState == PlaybackState.Playing) && (mMediaPlayer != null) && mMediaPlayer.supports(ManagedMediaPlayer.Operation.SEEK_TO))
            mMediaPlayer.seekTo(0);
        super.handlePlay(intent);
    }

    @Override
    protected final void onCurrentStreamInfoChanged(String streamInfo) {

    }

    @Override
    protected final void onSeekPosition(String streamUrl, long position) {

    }

    @Override
    final int getServiceType() {
        return 1;
    }

    @Override
    final int getForegroundType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
    }

    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev894708.app1061107.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev894708.app1061107.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev894708.app1061107.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev894708.app1061107.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev894708.app1061107.soundboard.action.REWIND";
    }

    @Override
    final AudioFocusRequest buildAudioFocusRequest() {
        // Delayed grants are accepted, and setWillPauseWhenDucked makes the system report ducking
        // to audioFocusHelper instead of lowering the volume itself.
        if (audioFocusRequest == null)
            audioFocusRequest = new AudioFocusRequest.Builder(
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                    .setAudioAttributes(getAudioAttributes())
                    .setAcceptsDelayedFocusGain(true)
                    .setWillPauseWhenDucked(true)
                    .setOnAudioFocusChangeListener(audioFocusHelper)
                    .build();

        return audioFocusRequest;
    }

    @Override
    final void requestAudioFocus() {
        // AudioFocusRequest exists only from Android O, so older versions request focus by the
        // STREAM_MUSIC stream. In both cases no request is made while already Focused or without a
        // helper, and the state turns Focused only if the helper reports success.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ((audioFocusState != AudioFocusState.Focused) && (audioFocusHelper != null) && (audioFocusHelper.requestFocus(buildAudioFocusRequest())))
                audioFocusState = AudioFocusState.Focused;
        } else if ((audioFocusState != AudioFocusState.Focused) && (audioFocusHelper != null)
                && (audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)))
            audioFocusState = AudioFocusState.Focused;
    }

    @Override
    final void releaseAudioFocus() {
        // If abandoning fails the state stays Focused, so a later call tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if ((audioFocusState == AudioFocusState.Focused) && (audioFocusHelper != null)
                    && (audioFocusHelper.abandonFocus(buildAudioFocusRequest())))
                audioFocusState = AudioFocusState.NoFocus;
        } else if ((audioFocusState == AudioFocusState.Focused) && (audioFocusHelper != null)
                && (audioFocusHelper.abandonFocus()))
            audioFocusState = AudioFocusState.NoFocus;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder wrapping this service.
        return new ServiceBinder<SoundboardService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Registered on the application context; any failure is swallowed so that creation
            // still completes.
            getApplicationContext().registerReceiver(becomingNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        } catch (Exception exception) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is swallowed here along with any other exception.
            getApplicationContext().unregisterReceiver(becomingNoisyReceiver);
        } catch (Exception exception) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The state and the notification are set before playback starts; the notification shows
        // the title followed by the playing label in parentheses.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayback();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unrecognised action does nothing. START_NOT_STICKY keeps the system
        // from recreating the service after killing it unless a new start arrives.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev894708.app1061107.soundboard.action.PLAY".equals(action)) {
                handlePlay(intent);
            } else if ("com.mivorio.dev894708.app1061107.soundboard.action.PAUSE".equals(action)) {
                handlePause(true);
            } else if ("com.mivorio.dev894708.app1061107.soundboard.action.SKIP".equals(action)) {
                handleSkip();
            } else if ("com.mivorio.dev894708.app1061107.soundboard.action.STOP".equals(action)) {
                handleStop();
            } else if ("com.mivorio.dev894708.app1061107.soundboard.action.REWIND".equals(action)) {
                handleRewind();
            } else if ("com.mivorio.dev894708.app1061107.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.mivorio.dev894708.app1061107.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                handlePauseIfPlaying();
            } else if ("com.mivorio.dev894708.app1061107.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                handlePlayIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }
}
