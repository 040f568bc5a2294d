/*
 * Keeps a record of the player's state next to the platform MediaPlayer, so callers can ask
 * supports() before a call instead of catching an exception. prepareAsync, start and pause set the
 * state themselves, and the prepared, completion and error callbacks set it before passing the
 * event on. The constructor registers the player itself with the superclass for those three
 * callbacks, while the overridden setters only store the caller's listener, which is then reached
 * through the forwarding methods.
 */
package com.mivorio.dev894708.app1061107;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that follows its own state, so the player asks it which calls are allowed now
 * instead of risking an IllegalStateException.
 */
public class ManagedMediaPlayer extends MediaPlayer
	implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum Operation {
		START, PAUSE, SEEK_TO
	}

	private enum State {
		IDLE, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR
	}

	/**
	 * After ERROR, supports() answers false for every operation.
	 */
	private State state = State.IDLE;
	private OnPreparedListener preparedListener;
	private OnCompletionListener completionListener;
	private OnErrorListener errorListener;

	public ManagedMediaPlayer() {
		super.setOnPreparedListener(this);
		super.setOnCompletionListener(this);
		super.setOnErrorListener(this);
	}

	/** START and SEEK_TO need a prepared track; PAUSE a started one. */
	public boolean supports(Operation operation) {
		if (operation == Operation.PAUSE)
			return state == State.STARTED || state == State.PAUSED;
		return state == State.PREPARED || state == State.STARTED || state == State.PAUSED || state == State.COMPLETED;
	}

	@Override
	public void prepareAsync() {
		state = State.PREPARING;
		super.prepareAsync();
	}

	@Override
	public void start() {
		// The state changes only after super.start() returns, so a call that throws leaves the
		// recorded state as it was.
		super.start();
		state = State.STARTED;
	}

	@Override
	public void pause() {
		super.pause();
		state = State.PAUSED;
	}

	@Override
	public void setOnPreparedListener(OnPreparedListener listener) {
		preparedListener = listener;
	}

	@Override
	public void setOnCompletionListener(OnCompletionListener listener) {
		completionListener = listener;
	}

	@Override
	public void setOnErrorListener(OnErrorListener listener) {
		errorListener = listener;
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		state = State.PREPARED;
		if (preparedListener != null)
			preparedListener.onPrepared(player);
	}

	@Override
	public void onCompletion(MediaPlayer player) {
		state = State.COMPLETED;
		if (completionListener != null)
			completionListener.onCompletion(player);
	}

	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		state = State.ERROR;
		// Returns false when no listener is set or the listener did not handle the error, and the
		// platform then goes on to call onCompletion.
		return errorListener != null && errorListener.onError(player, what, extra);
	}
}
