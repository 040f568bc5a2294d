package com.mivorio.dev894708.app1061107;

final class Audio616564TrackInfoListener implements TrackInfoListener {
    final Audio616564 activity;
    final AudioItem item;

    Audio616564TrackInfoListener(Audio616564 a, AudioItem ai) {
        activity = a;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        activity.removeDialog(3);
        activity.clearTrackInfo();

        // Clear existing track info
        activity.trackInfoShoutcast = "";

        // Title and description always come from the item. Only artist, album and year come from
        // ti, and they are blanked when ti is null.
        if (ti != null) {
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
            activity.trackInfoDescription = item.description;
            activity.updateTrackInfoViews();
        } else {
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoDescription = item.description;
            activity.updateTrackInfoViews();
        }

        activity.showingTrackInfo = true;
        activity.refreshTrackInfoState();
        activity.showDialog(2);
    }
}
