/*
 * Clears dialog 3 on the Audio616559 activity and tells the user, in a long toast, that track info
 * is unavailable.
 */
package com.mivorio.dev894708.app1061107;

import android.widget.Toast;

final class Audio616559ToastRunnable 
	implements Runnable {
	
	final Audio616559 outer;
	
	Audio616559ToastRunnable(Audio616559 audio) {
		outer = audio;
	  }

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
