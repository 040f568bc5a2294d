package com.mivorio.dev894708.app1061107;

/**
 * Listener bound to one AudioItem; shoutcast info opens that item's track info dialog.
 */
final class Audio616562$16 implements PlaybackListener.AudioItemListener {
  final Audio616562 activity;
  
  final AudioItem val$audioItem;
  
  Audio616562$16( Audio616562 this$0, AudioItem val$audioItem) {
    super();
     this.activity = this$0;
     this.val$audioItem = val$audioItem;
  }
  
  @Override
  public final void onResult(ShoutcastInfo info) {
     this.activity.showTrackInfo( this.val$audioItem, info);
  }
  
  @Override
  public final void onError(String errorString, int status) {
    // Only statuses -3 and -1 keep the error text in lastBadHtml; other errors are ignored.
    if (status != -3 && status != -1) return;
     this.activity.lastBadHtml = errorString;
  }
}
