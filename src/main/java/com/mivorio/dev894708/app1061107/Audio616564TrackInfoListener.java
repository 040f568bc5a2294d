package com.mivorio.dev894708.app1061107;

final class Audio616564TrackInfoListener implements TrackInfoListener {
    final Audio616564 activity;
    final AudioItem item;

    Audio616564TrackInfoListener(Audio616564 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.clearTrackInfo();

        // Clear existing track info
        activity.trackInfoShoutcast = "";

        // Title and description always come from the item. Only artist, album and year come from
        // info, and they are blanked when info is null.
        if (info != null) {
            activity.trackInfoTitle = item.title;
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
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
