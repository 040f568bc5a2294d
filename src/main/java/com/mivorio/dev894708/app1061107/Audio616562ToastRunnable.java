/*
 * Removes dialog 3 of the Audio616562 activity, then a long toast reports that track info could
 * not be fetched.
 */
package com.mivorio.dev894708.app1061107;

import android.widget.Toast;

final class Audio616562ToastRunnable implements Runnable {
  final Audio616562 activity;
  
  Audio616562ToastRunnable(Audio616562 activity) {
     this.activity = activity;
  }
  
  @Override
  public final void run() {
     this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
