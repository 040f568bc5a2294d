/*
 * Removes dialog 3 from the owner and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.dev894708.app1061107;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();		
	}

	TrackInfoErrorRunnable(final Audio616563 owner) {
		this.owner = owner;
	}

	final Audio616563 owner;
}
