/*
 * Gives the app's own versionName from the package manager, or an empty string when the package is
 * not found.
 */
package com.mivorio.dev894708.app1061107;

import android.content.Context;
import android.content.pm.PackageManager;

final class VersionInfo {
	static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
