/*
 * STAND-IN for the ad service (not part of this build). It shows no ad: the calls the application
 * and the screens make do nothing.
 */
package com.mivorio.dev894708.app1061107;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdHelper {
	static void init() {
	}

	/** Would put a content ad into the screen's contentAdLayout. */
	static void showContentAd(Activity activity, LinearLayout contentAdLayout) {
	}

	/** Would reload the ads when a screen restarts. */
	static void refresh() {
	}
}
