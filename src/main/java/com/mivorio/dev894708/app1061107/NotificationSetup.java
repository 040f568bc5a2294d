package com.mivorio.dev894708.app1061107;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

public final class NotificationSetup
{
    /**
     * Set by init and read by the handler, so init must run before any notification is opened.
     */
    private static Context appContext;
    private static final OneSignal.NotificationOpenedHandler notificationHandler = new OneSignal.NotificationOpenedHandler() {
        @Override
        public final void notificationOpened(OSNotificationOpenResult result)
        {
            String launchUrl = null;
            if (result.notification != null && result.notification.payload != null)
            {
                launchUrl = result.notification.payload.launchURL;
            }

            if (launchUrl != null && !launchUrl.isEmpty())
                if (launchUrl.startsWith("http"))
                {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(launchUrl));
                    // NEW_TASK is required because the stored context need not be an activity.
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
                        // Only Activity subclasses are started. An unmatched name resolves to an
                        // empty class name, whose load throws and is caught below.
                        if (activityClass.isAssignableFrom(loadedClass))
                        {
                            Intent intent = new Intent(appContext, loadedClass);
                            // REORDER_TO_FRONT brings an already running instance forward instead
                            // of stacking a new one.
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
            // When the app is in focus and nothing above matched, the tap does nothing.
            if (!result.notification.isAppInFocus)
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
    /**
     * Kept in a static field because SharedPreferences holds registered listeners only weakly, so
     * a listener with no other reference could be collected.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Looks for name case-insensitively in the activity_000_classes string array and returns the
     * matching entry with the package name and a dot in front; a name of settings matching
     * Settings gives the package name plus .Settings, and no match returns an empty string.
     */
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
        OneSignal.Builder builder = OneSignal.startInit(context);
        builder.setNotificationOpenedHandler(notificationHandler);
        builder.inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification);
        builder.unsubscribeWhenNotificationsAreDisabled(true);
        builder.init();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Applied once here because the listener fires only on later changes.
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
        // All three default to true, so with no stored values the device stays subscribed, with
        // sound and vibration.
        boolean enabled = preferences.getBoolean("notification_enabled", true);
        boolean sound = preferences.getBoolean("notification_sound", true);
        boolean vibrate = preferences.getBoolean("notification_vibrate", true);
        OneSignal.setSubscription(enabled);
        OneSignal.enableSound(sound);
        OneSignal.enableVibrate(vibrate);
    }
}
