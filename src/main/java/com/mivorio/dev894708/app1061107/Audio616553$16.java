package com.mivorio.dev894708.app1061107;

/**
 * Routes the loader's callbacks for one AudioItem back to its owner.
 */
final class Audio616553$16 implements PlaybackListener.AudioItemListener {
    final Audio616553 owner;
    final AudioItem item;

    Audio616553$16(Audio616553 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public void onError(String str, int i) {
        // Only codes -3 and -1 store the message. Every other code is ignored.
        if (i == -3 || i == -1) {
            this.owner.lastBadHtml = str;
        }
    }

    @Override
    public void onResult(ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }
}
