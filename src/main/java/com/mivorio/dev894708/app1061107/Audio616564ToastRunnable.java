/*
 * Removes the activity's dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.mivorio.dev894708.app1061107;

import android.widget.Toast;

final class Audio616564ToastRunnable implements Runnable {
    final Audio616564 activity;

    Audio616564ToastRunnable(Audio616564 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
