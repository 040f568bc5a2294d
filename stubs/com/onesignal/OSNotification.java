/*
 * STAND-IN (see OneSignal.java): a delivered notification, with the fields NotificationSetup reads.
 */
package com.onesignal;

public class OSNotification {
	/** The app was in focus when it was tapped. */
	public boolean isAppInFocus;
	public OSNotificationPayload payload;
}
