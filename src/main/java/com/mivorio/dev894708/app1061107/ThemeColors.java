package com.mivorio.dev894708.app1061107;

import android.content.Context;
import android.util.TypedValue;

/**
 * Colours and styles read from the current theme.
 */
final class ThemeColors {
	static int getColorFromAttr(Context context, int attr) {
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attr, value, true);
		return value.data;
	}
}
