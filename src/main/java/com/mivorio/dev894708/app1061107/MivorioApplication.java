/*
 * Application subclass that installs multidex before anything else runs, then on creation keeps
 * the resources and application context in static fields and starts the ad and notification
 * helpers. The static context is what the consent method passes when opting out.
 */
package com.mivorio.dev894708.app1061107;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class MivorioApplication
	extends AirBopApplication {

	private static Resources resources;
	private static Context appContext;

	public static Context getAppContext() {
		return appContext;
	}

	/**
	 * True opts in; false opts out using the stored context, which stays null until onCreate has
	 * run.
	 */
	static void applyAnalyticsConsent(boolean accept) {
		if (accept) {
			AnalyticsConsent.optIn();
		} else {
			AnalyticsConsent.optOut(getAppContext());
		}
	}

	/* ****************************************************************************************** */
	/* Application class                                                                          */
	/* ****************************************************************************************** */

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Done in attachBaseContext so secondary dex files are loadable before onCreate and any
		// class they contain is used.
		MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		resources = getResources();
		appContext = getApplicationContext();

		AdHelper.init();

		NotificationSetup.init(this);
	}
}
