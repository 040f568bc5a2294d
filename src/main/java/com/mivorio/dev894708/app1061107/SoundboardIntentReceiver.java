/*
 * Accepts broadcast intents, but its onReceive leaves every one of them unhandled.
 */
package com.mivorio.dev894708.app1061107;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
