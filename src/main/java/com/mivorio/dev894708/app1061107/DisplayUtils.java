/*
 * Converts dp to whole pixels by screen density, rounded: 10 dp at density 1.5 gives 15.
 */
package com.mivorio.dev894708.app1061107;

import android.content.Context;

final class DisplayUtils {
	static int dpToPx(Context context, float dp) {
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}
}
