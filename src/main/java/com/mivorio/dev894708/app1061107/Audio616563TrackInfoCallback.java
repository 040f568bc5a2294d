/*
 * Copies the track info for one AudioItem into the owning Audio616563's fields, refreshes its
 * views and state, and swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev894708.app1061107;

final class Audio616563TrackInfoCallback implements TrackInfoListener {

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null trackInfo still shows the dialog, with artist, album and year left empty; the
		// title and description always come from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoState();
		owner.showDialog(2);		
	}

	Audio616563TrackInfoCallback(final Audio616563 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	final Audio616563 owner;
	final AudioItem item;
	
}
