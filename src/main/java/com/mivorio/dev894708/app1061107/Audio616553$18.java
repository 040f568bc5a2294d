package com.mivorio.dev894708.app1061107;

final class Audio616553$18 implements Runnable {
    final Audio616553 owner;
    final AudioItem item;

    Audio616553$18(Audio616553 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public void run() {
        this.owner.removeDialog(3);
        Audio616553.access$5300(this.owner);
        Audio616553.access$5500(this.owner);
        this.owner.trackTitle = this.item.title;
        this.owner.trackArtist = "";
        this.owner.trackAlbum = "";
        this.owner.trackYear = "";
        this.owner.trackComment = "";
        this.owner.trackDescription = this.item.description;
        Audio616553.access$5100(this.owner);
        this.owner.showTrackInfo = true;
        this.owner.showDialog(2);
    }
}
