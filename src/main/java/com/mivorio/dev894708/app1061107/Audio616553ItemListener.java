package com.mivorio.dev894708.app1061107;

/**
 * Routes the loader's callbacks for one AudioItem back to its owner.
 */
final class Audio616553ItemListener implements PlaybackListener.AudioItemListener {
    final Audio616553 owner;
    final AudioItem item;

    Audio616553ItemListener(Audio616553 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onError(String url, int code) {
        // Only these two codes store the URL. Every other code is ignored.
        if (code == PlaybackListener.NOT_A_STATUS_PAGE || code == PlaybackListener.NO_STATUS_PAGE) {
            this.owner.lastBadHtml = url;
        }
    }

    @Override
    public void onResult(ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }
}
