/*
 * Holds a context and an intent given at construction, and starts that activity on every call to
 * run(), so the launch can be handed on as a Runnable.
 */
package com.mivorio.dev894708.app1061107;

import android.content.Context;
import android.content.Intent;

public final class IntentLauncher
    implements Runnable
{

    @Override
    public final void run()
    {
        context.startActivity(intent);
    }

    private final Context context;
    private final Intent intent;

    public IntentLauncher(Context context, Intent intent)
    {
        this.context = context;
        this.intent = intent;
    }
}
