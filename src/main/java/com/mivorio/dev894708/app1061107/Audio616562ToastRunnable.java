package com.mivorio.dev894708.app1061107;

final class Audio616562ToastRunnable implements Runnable {
  final Audio616562 activity;
  
  Audio616562ToastRunnable(Audio616562 activity) {
     this.activity = activity;
  }
  
  @Override
  public final void run() {
     this.activity.removeDialog(3);
    android.widget.Toast.makeText(this.activity, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
  }
}
