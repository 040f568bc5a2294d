package com.mivorio.dev894708.app1061107;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The player every screen binds and starts.
 */
public class AudioService extends Service {

	/** Its name() travels in the STATE extra and is read back with valueOf. */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}
}
