/*
 * A Runnable that closes dialog 3 on Audio616560 and shows the unable_to_get_track_info string as
 * a long toast.
 */
package com.mivorio.dev894708.app1061107;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

    final Audio616560 owner;

    TrackInfoErrorTask(Audio616560 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
