/*
 * Callback bound to one activity and one audio item: a status result is shown as that item's track
 * info, and the two status-page error codes store the failing URL in the activity's lastBadHtml.
 */
package com.mivorio.dev894708.app1061107;

final class Audio616564ItemListener implements PlaybackListener.AudioItemListener {
    final Audio616564 activity;
    final AudioItem item;

    Audio616564ItemListener(Audio616564 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo result) {
        activity.showTrackInfo(item, result);

    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes keep the URL in lastBadHtml. All other error codes are ignored.
        switch (code) {
            case PlaybackListener.NOT_A_STATUS_PAGE:
            case PlaybackListener.NO_STATUS_PAGE:
                activity.lastBadHtml = url;
                return;
            default:
                return;
        }
    }
}
