package com.mivorio.dev894708.app1061107;

final class Audio616564ItemListener implements PlaybackListener.AudioItemListener {
    final Audio616564 activity;
    final AudioItem item;

    Audio616564ItemListener(Audio616564 a, AudioItem ai) {
        activity = a;
        item = ai;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        activity.showTrackInfo(item, result);

    }

    @Override
    public final void onError(String html, int response_code) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. All other error codes are
        // ignored.
        switch (response_code) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
