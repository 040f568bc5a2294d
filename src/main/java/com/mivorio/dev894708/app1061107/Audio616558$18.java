package com.mivorio.dev894708.app1061107;

final class Audio616558$18
        implements Runnable
{
  final Audio616558 outer;
  final AudioItem val$item;

  Audio616558$18(Audio616558 outer, AudioItem item)
  {
    this.outer = outer;
    this.val$item = item;
  }

  /**
   * Shows track info with only the item's title and description. Artist, album, year and Shoutcast
   * are cleared.
   */
  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    this.outer.refreshTrackInfoState();
    this.outer.trackInfoTitle = this.val$item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.val$item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
