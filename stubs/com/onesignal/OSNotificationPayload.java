/*
 * STAND-IN (see OneSignal.java): a notification's content, with the field NotificationSetup reads.
 */
package com.onesignal;

public class OSNotificationPayload {
	/** Launch URL. */
	public String launchURL;
}
