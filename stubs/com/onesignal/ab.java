/*
 * STAND-IN (see ai.java): the result handed to the opened-notification handler, with the fields
 * NotificationSetup reads.
 */
package com.onesignal;

public final class ab {
	/** The tapped notification. */
	public Notification a;

	public static final class Notification {
		/** The app was in focus when it was tapped. */
		public boolean a;
		public Payload d;
	}

	public static final class Payload {
		/** Launch URL. */
		public String k;
	}
}
