package com.mivorio.dev894708.app1061107;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() to stop(); the screens flash the
 * elapsed time with it while playback is paused.
 */
final class BlinkController {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop;

	BlinkController(final Runnable tick) {
		loop = new Runnable() {
			@Override
			public void run() {
				tick.run();
				handler.postDelayed(this, 500);
			}
		};
	}

	/** Starting again while running keeps one loop. */
	void start() {
		handler.removeCallbacks(loop);
		handler.post(loop);
	}

	void stop() {
		handler.removeCallbacks(loop);
	}
}
