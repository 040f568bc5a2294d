/*
 * STAND-IN for the analytics service's consent switch (the service itself is not part of this
 * build). It only keeps the consent flag that MivorioApplication sets and the About screen reads;
 * nothing is collected or sent.
 */
package com.mivorio.dev894708.app1061107;

import android.content.Context;

final class AnalyticsConsent {
	private static boolean enabled = true;

	static void optIn() {
		enabled = true;
	}

	static void optOut(Context context) {
		enabled = false;
	}

	static boolean isEnabled() {
		return enabled;
	}
}
