package com.mivorio.dev894708.app1061107;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

final class UrlLauncher {
	/**
	 * Opens the URL in whatever app handles it; throws ActivityNotFoundException if none does.
	 */
	static void openUrl(Context context, String url) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
