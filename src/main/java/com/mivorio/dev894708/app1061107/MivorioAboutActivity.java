package com.mivorio.dev894708.app1061107;

import android.content.ActivityNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

public class MivorioAboutActivity
	extends AppCompatActivity {

	// Views
	protected Toolbar       toolbar;

	/* ****************************************************************************************** */
	/* Activity                                                                                   */
	/* ****************************************************************************************** */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setStatusBarColor exists only from API 21, and the colour is drawn only while
		// FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so the flag is added first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(ThemeColors.getColorFromAttr(this, R.attr.colorPrimaryDark));
		}

		setContentView(R.layout.about_layout);

		// Initialize Toolbar
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		// A missing toolbar is only logged; getSupportActionBar can then return null, which is why
		// the next block checks for it.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		} else {
			Log.e("MivorioAboutActivity", "Could not find toolbar in layout.");
		}
		// Set up initial Action Bar state.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
		}

		// First the version
		TextView appVersionView = (TextView)findViewById(R.id.app_version);
		if (appVersionView != null) {
			// The version name is put into a format string that may hold HTML markup, so the
			// result goes through Html.fromHtml before display.
			appVersionView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionInfo.getVersionName(this))));
		}

		// Then the developer
		TextView developerView = (TextView)findViewById(R.id.app_developer);
		if (developerView != null) {
			// Without LinkMovementMethod the anchor in the HTML would show as styled text but
			// would not respond to taps.
			developerView.setMovementMethod(LinkMovementMethod.getInstance());
			final String html = "<b><a href=\"https://app.mivorio.com/profiles/sampledev\">sampledev</a></b>";
			developerView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, html)));
			developerView.setVisibility(View.VISIBLE);
		}

		// The build and copyright too
		TextView buildVersionView = (TextView)findViewById(R.id.build_version);
		if (buildVersionView != null) {
			buildVersionView.setText(getString(R.string.about_dialog_build_version, "5.1.2/476"));
		}
		TextView copyrightView = (TextView)findViewById(R.id.copyright);
		if (copyrightView != null) {
			copyrightView.setText(getString(R.string.about_dialog_copyright, "2019"));
		}

		// Analytics
		View analyticsNotice = findViewById(R.id.analytics_notice);
		if (analyticsNotice != null) {
			// The notice is shown only while analytics consent is enabled and takes no layout
			// space otherwise.
			analyticsNotice.setVisibility(AnalyticsConsent.isEnabled()?View.VISIBLE:View.GONE);
		}

		// Shared by the logo and the banner; if no activity can open the link, a short toast is
		// shown instead of letting the exception escape.
		View.OnClickListener promotionClickListener = (View v) -> {
			try {
				UrlLauncher.openUrl(v.getContext(), "http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app");
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(v.getContext(), R.string.error_loading_url, Toast.LENGTH_SHORT).show();
			}
		};

		View aboutSeparator = findViewById(R.id.about_separator);
		if (aboutSeparator != null) {
			aboutSeparator.setVisibility(View.VISIBLE);
		}

		TextView aboutMivorioView = (TextView)findViewById(R.id.about_mivorio);
		if (aboutMivorioView != null) {
			aboutMivorioView.setMovementMethod(LinkMovementMethod.getInstance());
			final String html = "<b><a href=\"https://app.mivorio.com/profiles/sampledev\">Mivorio</a></b>";
			aboutMivorioView.setText(Html.fromHtml(getString(R.string.about_dialog_mivorio_blurb, html)));
		}

		View mivorioLogo = findViewById(R.id.mivorio_logo);
		if (mivorioLogo != null) {
			mivorioLogo.setOnClickListener(promotionClickListener);
		}

		View mivorioBanner = findViewById(R.id.mivorio_banner);
		if (mivorioBanner != null) {
			mivorioBanner.setOnClickListener(promotionClickListener);
		}

		// Custom text
		TextView customText = (TextView)findViewById(R.id.custom_text);
		if (customText != null) {
			// Always hidden, so this layout slot never displays anything on this screen.
			customText.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home case has no break, so after finish() control falls through and the superclass
		// result is returned.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		StringBuilder sb = new StringBuilder();
		sb.append("About ").append(getString(R.string.app_name));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
