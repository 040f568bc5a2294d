/*
 * STAND-IN (see OneSignal.java): the result handed to the opened-notification handler, with the
 * fields NotificationSetup reads.
 */
package com.onesignal;

public class OSNotificationOpenResult {
	/** The tapped notification. */
	public OSNotification notification;
}
