/*
 * Tests the app's push-notification wiring. open builds a minimal open result and passes it to the
 * notification-opened handler that the app registered on OneSignal's init builder. It then returns
 * the activity the application was asked to start. The first test covers a web link, no link both
 * in and out of focus, and a custom-scheme link to a screen. The second test flips a settings
 * switch and reads the flags the library holds.
 */
package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationSetupTest {

	private static Intent open(String launchUrl, boolean appInFocus) {
		OSNotificationOpenResult result = new OSNotificationOpenResult();
		result.notification = new OSNotification();
		result.notification.isAppInFocus = appInFocus;
		result.notification.payload = new OSNotificationPayload();
		result.notification.payload.launchURL = launchUrl;
		// Reaches the handler through the builder's field, so OneSignal must already be
		// initialised by the application; otherwise this throws a null pointer.
		OneSignal.mInitBuilder.mNotificationOpenedHandler.notificationOpened(result);
		// Removes the next started activity, so each call sees only its own intent; null when the
		// handler started nothing.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void tappedNotificationOpensItsLinkItsScreenOrTheApp() {
		Intent link = open("http://www.mivorio.com/news", false);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://www.mivorio.com/news", link.getDataString());
		// The handler starts activities from the application context, not an activity, which needs
		// FLAG_ACTIVITY_NEW_TASK.
		assertTrue((link.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

		Intent app = open(null, false);
		assertEquals(MivorioLauncherActivity.class.getName(), app.getComponent().getClassName());
		// With the app in focus and no link, nothing is started and the user stays on the current
		// screen.
		assertNull(open(null, true));

		Intent screen = open("mivorio://audio616560", false);
		assertEquals(Audio616560.class.getName(), screen.getComponent().getClassName());
		assertTrue((screen.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void settingsSwitchReachesThePushService() {
		MivorioSettingsActivity activity = Robolectric.buildActivity(MivorioSettingsActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(OneSignal.soundEnabled);

		RecyclerView list = (RecyclerView) activity.findViewById(android.support.v7.preference.R.id.recycler_view);
		// Position 1 is the second preference row; clicking it must turn sound off and leave the
		// subscription and vibration flags on.
		list.findViewHolderForAdapterPosition(1).itemView.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(OneSignal.soundEnabled);
		assertTrue(OneSignal.subscribed && OneSignal.vibrateEnabled);
	}
}
