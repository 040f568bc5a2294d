package com.mivorio.dev894708.app1061107;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Requests and abandons audio focus for AudioService, with an AudioFocusRequest (API 26 and
 * above) or by stream type, and tells the service of focus changes. Each call is true when the
 * system granted it.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service) {
		this.service = service;
		audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	boolean requestFocus(AudioFocusRequest request) {
		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean requestFocus(int streamType) {
		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus(AudioFocusRequest request) {
		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocus() {
		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
		service.onAudioFocusChange(focusChange);
	}
}
