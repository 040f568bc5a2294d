/*
 * Fills Audio616560's track-info fields from a TrackInfo for one item, with blanks when the info
 * is null, then refreshes the views and replaces dialog 3 with dialog 2. Unlike ShowTrackInfoTask,
 * it calls refreshTrackInfoState after the fields and the showing flag are set, not before.
 */
package com.mivorio.dev894708.app1061107;

final class TrackInfoCallback implements TrackInfoListener {

    final Audio616560 owner;
    final AudioItem item;

    TrackInfoCallback(Audio616560 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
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
}
