/*
 * Sets the owner's track-info fields for an item with no track details: title and description come
 * from the item and every other field becomes empty, then the views are updated and dialog 2
 * replaces dialog 3.
 */
package com.mivorio.dev894708.app1061107;

final class Audio616553NoInfoRunnable implements Runnable {
    final Audio616553 owner;
    final AudioItem item;

    Audio616553NoInfoRunnable(Audio616553 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // Runs before the fields are set here, whereas the details listener calls it only after
        // filling them.
        this.owner.refreshTrackInfoState();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
