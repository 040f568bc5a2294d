/*
 * Receives the outcome of a status-page lookup for one AudioItem on behalf of Audio616560: a
 * result goes to showTrackInfo together with the item, and an error with one of two codes stores
 * the failing URL in lastBadHtml.
 */
package com.mivorio.dev894708.app1061107;

final class AudioItemCallback implements PlaybackListener.AudioItemListener {

    final Audio616560 owner;
    final AudioItem item;

    AudioItemCallback(Audio616560 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes record the url in owner.lastBadHtml; any other code is ignored.
        switch (code) {
        case PlaybackListener.NOT_A_STATUS_PAGE:
        case PlaybackListener.NO_STATUS_PAGE:
            owner.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
