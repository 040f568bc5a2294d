package com.mivorio.dev894708.app1061107;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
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

	/** The style a theme attribute such as R.attr.toolbar_theme points to, 0 if none. */
	static int getThemeResId(Context context, int attr) {
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
	}

	/** The current theme with that style laid over it. */
	static Resources.Theme loadTheme(Context context, int themeResId) {
		Resources.Theme theme = context.getResources().newTheme();
		theme.setTo(context.getTheme());
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/** The theme's text colour, which reads on its background. */
	static int getContrastColor(Resources.Theme theme) {
		TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
		try {
			return values.getColor(0, Color.BLACK);
		} finally {
			values.recycle();
		}
	}

	/** The colour at the theme's disabled alpha: how a control that is off looks. */
	static int getDimmedColor(Resources.Theme theme, int color) {
		TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
		try {
			return (Math.round(Color.alpha(color) * values.getFloat(0, 0.5f)) << 24) | (color & 0xFFFFFF);
		} finally {
			values.recycle();
		}
	}
}
