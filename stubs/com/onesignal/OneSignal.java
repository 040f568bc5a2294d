/*
 * STAND-IN for the OneSignal push notification library (com.onesignal, 3.x API; not part of this
 * build: the real library needs Google Play services, an app id and the OneSignal server), with
 * exactly the members NotificationSetup calls, under the library's names. It receives nothing from
 * a server: it keeps what the app gives it (the init builder with its opened-notification handler,
 * and the three switches), and whoever delivers a notification calls that handler.
 */
package com.onesignal;

import android.content.Context;

public final class OneSignal {
	/** The init settings. */
	public static final class Builder {
		/** Called when the user taps a notification. */
		public NotificationOpenedHandler mNotificationOpenedHandler;
		/** Unsubscribe when notifications are turned off in the system. */
		public boolean mUnsubscribeWhenNotificationsAreDisabled;
		/** How a notification is shown while the app is in focus. */
		public OSInFocusDisplayOption mDisplayOption;

		public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
			mNotificationOpenedHandler = handler;
			return this;
		}

		public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
			mDisplayOption = displayOption;
			return this;
		}

		public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
			mUnsubscribeWhenNotificationsAreDisabled = set;
			return this;
		}

		/** Init with these settings. */
		public void init() {
			mInitBuilder = this;
		}
	}

	/** Opened-notification handler. */
	public interface NotificationOpenedHandler {
		void notificationOpened(OSNotificationOpenResult result);
	}

	/** Display options while the app is in focus. */
	public enum OSInFocusDisplayOption {
		/** Shown as a notification. */
		Notification
	}

	/** The builder given to init, or null before init. */
	public static Builder mInitBuilder;
	public static boolean subscribed = true;
	public static boolean soundEnabled = true;
	public static boolean vibrateEnabled = true;

	/** Starts a new init builder. */
	public static Builder startInit(Context context) {
		return new Builder();
	}

	/** Subscribes to or unsubscribes from notifications. */
	public static void setSubscription(boolean enable) {
		subscribed = enable;
	}

	public static void enableSound(boolean enable) {
		soundEnabled = enable;
	}

	public static void enableVibrate(boolean enable) {
		vibrateEnabled = enable;
	}
}
