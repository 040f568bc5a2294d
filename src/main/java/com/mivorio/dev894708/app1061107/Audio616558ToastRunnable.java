/*
 * Removes the activity's dialog 3, then shows a long toast saying track info could not be got.
 */
package com.mivorio.dev894708.app1061107;

import android.widget.Toast;

final class Audio616558ToastRunnable
        implements Runnable
{
  final Audio616558 outer;

  Audio616558ToastRunnable(Audio616558 outer)
  {
    this.outer = outer;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
