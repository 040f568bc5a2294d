package com.mivorio.dev894708.app1061107;

final class Audio616553$17 implements InfoCallback {
    final Audio616553 owner;
    final AudioItem item;

    Audio616553$17(Audio616553 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public void onTrackDetails(TrackDetails trackDetails) {
        // Dialog 3 is removed before the fields are filled. All track fields are set before
        // showDialog(2).
        this.owner.removeDialog(3);
        Audio616553.access$5300(this.owner);
        this.owner.trackTitle = this.item.title;
        if (trackDetails != null) {
            this.owner.trackArtist = trackDetails.artist;
            this.owner.trackAlbum = trackDetails.album;
            this.owner.trackYear = trackDetails.year;
        } else {
            this.owner.trackArtist = "";
            this.owner.trackAlbum = "";
            this.owner.trackYear = "";
        }
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio616553.access$5100(this.owner);
        this.owner.showTrackInfo = true;
        Audio616553.access$5500(this.owner);
        this.owner.showDialog(2);
    }
}
