package com.mivorio.dev894708.app1061107;

final class Audio616562$18 implements Runnable {
  final Audio616562 activity;
  
  final AudioItem val$audioItem;
  
  Audio616562$18( Audio616562 this$0, AudioItem val$audioItem) {
    super();
     this.activity = this$0;
     this.val$audioItem = val$audioItem;
  }
  
  @Override
  public final void run() {
     this.activity.removeDialog(3);
     this.activity.clearTrackInfoControls();
     this.activity.setTrackInfoAudioService();
     this.activity.trackInfoTitle = val$audioItem.title;
     this.activity.trackInfoArtist = "";
     this.activity.trackInfoAlbum = "";
     this.activity.trackInfoYear = "";
     this.activity.trackInfoShoutcast = "";
     this.activity.trackInfoDescription = val$audioItem.description;
     this.activity.setTrackInfoTextFields();
     this.activity.showingTrackInfo = true;
     this.activity.showDialog(2);
  }
}
