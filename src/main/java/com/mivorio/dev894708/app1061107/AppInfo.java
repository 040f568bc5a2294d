package com.mivorio.dev894708.app1061107;

import android.content.Context;

/**
 * The app's name for the share text.
 */
final class AppInfo {
	/** The string resource of the app's label (0 when the label is plain text). */
	static int getLabelId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The app's name, from the label resource getLabelId gave. */
	static String getName(Context context, int labelRes) {
		return labelRes != 0 ? context.getString(labelRes) : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
	}
}
