package com.mivorio.dev894708.app1061107;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public final class NotificationSetup
{
    private static Context appContext;
    private static final com.onesignal.ai.i notificationHandler = new com.onesignal.ai.i() {
        @Override
        public final void a(com.onesignal.ab result)
        {
            String s = null;
            if (result.a != null && result.a.d != null)
            {
                s = result.a.d.k;
            }

            if (s != null && !s.isEmpty())
                if (s.startsWith("http"))
                {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(s));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                    return;
                } else
                if (s.startsWith("mivorio://"))
                {
                    String name = s.split("://", -1)[1];
                    String className = NotificationSetup.resolveActivityName(appContext, name);
                    try
                    {
                        Class<Activity> activityClass = Activity.class;
                        ClassLoader classloader = appContext.getClassLoader();
                        Class loadedClass = classloader.loadClass(className);
                        if (activityClass.isAssignableFrom(loadedClass))
                        {
                            Intent intent = new Intent(appContext, loadedClass);
                            intent.addFlags(0x10020000);
                            appContext.startActivity(intent);
                            return;
                        }
                    }
                    catch (Throwable throwable)
                    {
                        // unknown activity: fall back to opening the app
                    }
                }
            if (!result.a.a)
            {
                Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
                if (launchIntent != null)
                {
                    launchIntent.addFlags(0x10020000);
                    appContext.startActivity(launchIntent);
                }
            }
        }
    };
    private static SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    static String resolveActivityName(Context context, String name)
    {
        int arrayIds[] = new int[1];
        arrayIds[0] = R.array.activity_000_classes;
        for (int k = 0; k <= 0; k++)
        {
            String names[] = context.getResources().getStringArray(arrayIds[k]);
            int i = names.length;
            int j = 0;
            while (j < i)
            {
                String s1 = names[j];
                if (s1.equalsIgnoreCase(name))
                    return context.getPackageName() + "." + s1;
                j++;
            }
        }

        return "";
    }

    public static void init(Context context)
    {
        appContext = context;
        com.onesignal.ai.a builder = com.onesignal.ai.b(context);
        builder.b = notificationHandler;
        int displayOption = com.onesignal.ai.k.c;
        com.onesignal.ai.c().h = false;
        builder.i = displayOption;
        builder.f = true;
        com.onesignal.ai.a(builder);
        SharedPreferences sharedpreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        applyPreferences(sharedpreferences);
        prefsListener = new android.content.SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public final void onSharedPreferenceChanged(SharedPreferences changedPreferences, String s)
            {
                NotificationSetup.applyPreferences(changedPreferences);
            }
        };
        sharedpreferences.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    private static void applyPreferences(SharedPreferences sharedpreferences)
    {
        boolean enabled = sharedpreferences.getBoolean("notification_enabled", true);
        boolean sound = sharedpreferences.getBoolean("notification_sound", true);
        boolean vibrate = sharedpreferences.getBoolean("notification_vibrate", true);
        com.onesignal.ai.c(enabled);
        com.onesignal.ai.b(sound);
        com.onesignal.ai.a(vibrate);
    }
}
