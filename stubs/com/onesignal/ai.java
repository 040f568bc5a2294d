/*
 * STAND-IN for the push notification service (com.onesignal, not part of this build), with exactly
 * the members NotificationSetup calls, under the names it calls them. It receives nothing from a
 * server: it keeps what the app gives it (the init builder with its opened-notification handler,
 * and the three switches), and whoever delivers a notification calls that handler.
 */
package com.onesignal;

import android.content.Context;

public final class ai {
	/** The init settings. */
	public static final class a {
		/** Called when the user taps a notification. */
		public i b;
		/** Unsubscribe when notifications are turned off in the system. */
		public boolean f;
		/** Keep the display option of an earlier init. */
		public boolean h;
		/** How a notification is shown while the app is in focus (one of k). */
		public int i;
	}

	/** Opened-notification handler. */
	public interface i {
		void a(ab result);
	}

	/** Display options while the app is in focus. */
	public static final class k {
		public static final int c = 2; // shown as a notification
	}

	private static a current;
	/** The builder given to init, or null before init. */
	public static a initialized;
	public static boolean subscribed = true;
	public static boolean soundEnabled = true;
	public static boolean vibrateEnabled = true;

	/** Starts a new init builder. */
	public static a b(Context context) {
		current = new a();
		return current;
	}

	/** The builder being set up, or a new one. */
	public static a c() {
		if (current == null) {
			current = new a();
		}
		return current;
	}

	/** Init with the builder. */
	public static void a(a builder) {
		initialized = builder;
	}

	/** Subscribes to or unsubscribes from notifications. */
	public static void c(boolean subscribe) {
		subscribed = subscribe;
	}

	public static void b(boolean enable) {
		soundEnabled = enable;
	}

	public static void a(boolean enable) {
		vibrateEnabled = enable;
	}
}
