package com.mivorio.dev894708.app1061107;

final class Audio616562$19 implements Runnable {
  final Audio616562 activity;
  
  Audio616562$19( Audio616562 this$0) {
    super();
     this.activity = this$0;
  }
  
  @Override
  public final void run() {
     this.activity.removeDialog(3);
    android.widget.Toast.makeText( this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
