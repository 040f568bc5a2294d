/*
 * Shows the track-info dialog for an item without fetched details: closes dialog 3, fills the
 * outer object's fields with the item's title and description and blank metadata, then refreshes
 * the views and opens dialog 2.
 */
package com.mivorio.dev894708.app1061107;

final class Audio616558NoInfoRunnable
        implements Runnable
{
  final Audio616558 outer;
  final AudioItem item;

  Audio616558NoInfoRunnable(Audio616558 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    this.outer.refreshTrackInfoState();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
