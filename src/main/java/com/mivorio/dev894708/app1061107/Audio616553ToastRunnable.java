package com.mivorio.dev894708.app1061107;

import android.widget.Toast;

final class Audio616553ToastRunnable implements Runnable {
    final Audio616553 owner;

    Audio616553ToastRunnable(Audio616553 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Dialog 3 is removed before the toast.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
