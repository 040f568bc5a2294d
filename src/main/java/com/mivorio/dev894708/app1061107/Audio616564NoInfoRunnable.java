package com.mivorio.dev894708.app1061107;

final class Audio616564NoInfoRunnable implements Runnable {
    final Audio616564 activity;
    final AudioItem item;

    Audio616564NoInfoRunnable(Audio616564 a, AudioItem ai) {
        activity = a;
        item = ai;
    }

    @Override
    public final void run() {
        // Fills the same fields as a null result in Audio616564TrackInfoListener. Unlike there,
        // displaySelectedNode runs before the fields are set.
        activity.removeDialog(3);
        activity.adjustBtmStAndDisplay();
        activity.displaySelectedNode();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.chopDescription();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
