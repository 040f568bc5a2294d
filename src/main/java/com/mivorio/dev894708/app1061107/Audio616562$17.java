package com.mivorio.dev894708.app1061107;

final class Audio616562$17 implements InfoCallback {
  final Audio616562 activity;
  
  final AudioItem val$audioItem;
  
  Audio616562$17( Audio616562 this$0, AudioItem val$audioItem) {
    super();
     this.activity = this$0;
     this.val$audioItem = val$audioItem;
  }
  
  @Override
  public final void onTrackDetails(TrackDetails details) {
     this.activity.removeDialog(3);
     this.activity.clearTrackInfoControls();
     this.activity.trackInfoTitle = val$audioItem.title;
    if (details != null) {
       this.activity.trackInfoArtist = details.artist;
       this.activity.trackInfoAlbum = details.album;
       this.activity.trackInfoYear = details.year;
    }
    else {
       this.activity.trackInfoArtist = "";
       this.activity.trackInfoAlbum = "";
       this.activity.trackInfoYear = "";
    }
     // Shoutcast text is always blanked; only artist, album and year come from details.
     this.activity.trackInfoShoutcast = "";
     this.activity.trackInfoDescription = val$audioItem.description;
     this.activity.setTrackInfoTextFields();
     this.activity.showingTrackInfo = true;
     this.activity.setTrackInfoAudioService();
     this.activity.showDialog(2);
  }
}
