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
            String launchUrl = null;
            if (result.a != null && result.a.d != null)
            {
                launchUrl = result.a.d.k;
            }

            if (launchUrl != null && !launchUrl.isEmpty())
                if (launchUrl.startsWith("http"))
                {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(launchUrl));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                    return;
                } else
                if (launchUrl.startsWith("mivorio://"))
                {
                    String name = launchUrl.split("://", -1)[1];
                    String className = NotificationSetup.resolveActivityName(appContext, name);
                    try
                    {
                        Class<Activity> activityClass = Activity.class;
                        ClassLoader classLoader = appContext.getClassLoader();
                        Class loadedClass = classLoader.loadClass(className);
                        if (activityClass.isAssignableFrom(loadedClass))
                        {
                            Intent intent = new Intent(appContext, loadedClass);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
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
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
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
            int count = names.length;
            int j = 0;
            while (j < count)
            {
                String activityName = names[j];
                if (activityName.equalsIgnoreCase(name))
                    return context.getPackageName() + "." + activityName;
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
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        applyPreferences(preferences);
        prefsListener = new android.content.SharedPreferences.OnSharedPreferenceChangeListener() {

            @Override
            public final void onSharedPreferenceChanged(SharedPreferences changedPreferences, String key)
            {
                NotificationSetup.applyPreferences(changedPreferences);
            }
        };
        preferences.registerOnSharedPreferenceChangeListener(prefsListener);
    }

    private static void applyPreferences(SharedPreferences preferences)
    {
        boolean enabled = preferences.getBoolean("notification_enabled", true);
        boolean sound = preferences.getBoolean("notification_sound", true);
        boolean vibrate = preferences.getBoolean("notification_vibrate", true);
        com.onesignal.ai.c(enabled);
        com.onesignal.ai.b(sound);
        com.onesignal.ai.a(vibrate);
    }
}
