/*
 * Ties one AudioItem to an Audio616562 screen: a ShoutcastInfo result goes with that item to
 * showTrackInfo, and only status-page errors leave the failing URL in lastBadHtml.
 */
package com.mivorio.dev894708.app1061107;

final class Audio616562ItemListener implements PlaybackListener.AudioItemListener {
  final Audio616562 activity;
  
  final AudioItem item;
  
  Audio616562ItemListener(Audio616562 activity, AudioItem item) {
     this.activity = activity;
     this.item = item;
  }
  
  @Override
  public final void onResult(ShoutcastInfo info) {
     // Pairs the result with the item fixed at construction.
     this.activity.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String url, int code) {
    // Only these two codes keep the URL in lastBadHtml; other errors are ignored.
    if (code != PlaybackListener.NOT_A_STATUS_PAGE && code != PlaybackListener.NO_STATUS_PAGE) return;
     this.activity.lastBadHtml = url;
  }
}
