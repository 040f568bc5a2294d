package com.mivorio.dev894708.app1061107;

final class Audio616558ItemListener
        implements PlaybackListener.AudioItemListener
{
  final Audio616558 outer;
  final AudioItem item;

  Audio616558ItemListener(Audio616558 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    this.outer.showTrackInfo(this.item, shoutcastInfo);
  }

  @Override
  public final void onError(String url, int code)
  {
    // Only these two codes keep the URL on the activity. Any other code is dropped silently.
    switch (code) {
    case PlaybackListener.NOT_A_STATUS_PAGE:
    case PlaybackListener.NO_STATUS_PAGE:
      this.outer.lastBadHtml = url;
      break;
    }
  }
}
