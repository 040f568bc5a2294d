package com.mivorio.dev894708.app1061107;

final class AudioItemCallback implements PlaybackListener.AudioItemListener {

    final Audio616560 owner;
    final AudioItem item;

    AudioItemCallback(Audio616560 o, AudioItem item) {
        this.owner = o;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String url, int error) {
        // Only codes -3 and -1 record the url in owner.lastBadHtml; any other code is ignored.
        switch (error) {
        case -3:
        case -1:
            owner.lastBadHtml = url;
            break;
        default:
            break;
        }
    }
}
