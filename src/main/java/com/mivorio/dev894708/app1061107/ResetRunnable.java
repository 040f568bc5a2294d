/*
 * Fills the owner's track-info fields from the AudioItem alone, leaving artist, album, year and
 * Shoutcast empty, then updates the views and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev894708.app1061107;

final class ResetRunnable implements Runnable {

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Unlike Audio616563TrackInfoCallback, this call comes before the fields are filled in.
		owner.refreshTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);		
	}

	ResetRunnable(final Audio616563 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio616563 owner;
	final AudioItem item;
	
}
