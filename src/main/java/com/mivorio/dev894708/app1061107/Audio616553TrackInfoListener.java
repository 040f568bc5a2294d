/*
 * Copies track details for one item into the owner's track-info fields, updates the views and
 * swaps dialog 3 for dialog 2. Title and description always come from the item, never from the
 * received details.
 */
package com.mivorio.dev894708.app1061107;

final class Audio616553TrackInfoListener implements TrackInfoListener {
    final Audio616553 owner;
    final AudioItem item;

    Audio616553TrackInfoListener(Audio616553 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackDetails) {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null result counts as missing details: artist, album and year become empty strings,
        // not null, so the views never get null text.
        if (trackDetails != null) {
            this.owner.trackInfoArtist = trackDetails.artist;
            this.owner.trackInfoAlbum = trackDetails.album;
            this.owner.trackInfoYear = trackDetails.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Set empty in both branches because these details carry no shoutcast value.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.refreshTrackInfoState();
        this.owner.showDialog(2);
    }
}
