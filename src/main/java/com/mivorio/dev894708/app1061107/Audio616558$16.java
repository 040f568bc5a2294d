package com.mivorio.dev894708.app1061107;

final class Audio616558$16
        implements PlaybackListener.AudioItemListener
{
  final Audio616558 outer;
  final AudioItem val$item;

  Audio616558$16(Audio616558 outer, AudioItem item)
  {
    this.outer = outer;
    this.val$item = item;
  }

  @Override
  public final void onResult(ShoutcastInfo shoutcastInfo)
  {
    this.outer.showTrackInfo(this.val$item, shoutcastInfo);
  }

  @Override
  public final void onError(String badHtml, int status)
  {
    // Only statuses -3 and -1 keep the returned HTML on the activity. Any other status is dropped
    // silently.
    switch (status) {
    case -3:
    case -1:
      this.outer.lastBadHtml = badHtml;
      break;
    }
  }
}
