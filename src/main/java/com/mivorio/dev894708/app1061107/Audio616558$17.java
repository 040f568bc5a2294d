package com.mivorio.dev894708.app1061107;

final class Audio616558$17
        implements InfoCallback
{
  final Audio616558 outer;
  final AudioItem val$item;

  Audio616558$17(Audio616558 outer, AudioItem item)
  {
    this.outer = outer;
    this.val$item = item;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown. The track fields are filled in before
   * prepareTrackInfoDialog runs.
   */
  @Override
  public final void onInfo(TrackDetails trackDetails)
  {
    this.outer.removeDialog(3);
    this.outer.refreshView();
    this.outer.trackInfoTitle = this.val$item.title;
    if (trackDetails != null) {
      this.outer.trackInfoArtist = trackDetails.artist;
      this.outer.trackInfoAlbum = trackDetails.album;
      this.outer.trackInfoYear = trackDetails.year;
    }
    else {
      // Without details, artist, album and year are blanked so that values from an earlier track
      // do not show.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.val$item.description;
    this.outer.updateTrackInfoDuration();
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
