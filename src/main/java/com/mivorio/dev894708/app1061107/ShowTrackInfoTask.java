/*
 * A Runnable that resets Audio616560's track-info fields for one item, taking the title and
 * description from the item and blanking artist, album, year and Shoutcast text, then replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev894708.app1061107;

final class ShowTrackInfoTask implements Runnable {

    final Audio616560 owner;
    final AudioItem item;

    ShowTrackInfoTask(Audio616560 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.refreshTrackInfoState();
        owner.trackInfoTitle = item.title;

        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        // The flag is set before showDialog, so the owner already sees the info as showing when
        // dialog 2 is shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
