/*
 * Callback that copies fetched track details into the outer object's track-info fields, while
 * title and description still come from the item, then refreshes the views and opens dialog 2 in
 * place of dialog 3.
 */
package com.mivorio.dev894708.app1061107;

final class Audio616558TrackInfoListener
        implements TrackInfoListener
{
  final Audio616558 outer;
  final AudioItem item;

  Audio616558TrackInfoListener(Audio616558 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown. The track fields are filled in before
   * refreshTrackInfoState runs.
   */
  @Override
  public final void onTrackInfo(TrackInfo trackDetails)
  {
    this.outer.removeDialog(3);
    this.outer.clearTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    // A null result counts as having no metadata: artist, album and year become empty strings, as
    // in the no-info path, and never null.
    if (trackDetails != null) {
      this.outer.trackInfoArtist = trackDetails.artist;
      this.outer.trackInfoAlbum = trackDetails.album;
      this.outer.trackInfoYear = trackDetails.year;
    }
    else {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.updateTrackInfoViews();
    this.outer.showingTrackInfo = true;
    this.outer.refreshTrackInfoState();
    this.outer.showDialog(2);
  }
}
