package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MivorioAboutActivityTest {

	@Test
	public void showsVersionBuildCopyrightOpensPromotionAndGoesUp() {
		// setup() runs create, start, post-create, resume and visible, so the views and the
		// support action bar exist before the lookups below.
		MivorioAboutActivity activity = Robolectric.buildActivity(MivorioAboutActivity.class).setup().get();

		String version = ((TextView) activity.findViewById(R.id.app_version)).getText().toString();
		assertTrue(version, version.contains("5.1.2"));
		assertTrue(((TextView) activity.findViewById(R.id.build_version)).getText().toString().contains("5.1.2/476"));
		assertTrue(((TextView) activity.findViewById(R.id.copyright)).getText().toString().contains("2019"));
		assertEquals("About " + activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());

		activity.findViewById(R.id.mivorio_logo).performClick();
		// getNextStartedActivity removes and returns the intent the logo click started; it is null
		// if the click started nothing, and the next line would then throw.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://www.mivorio.com/?utm_source=about&utm_medium=app&utm_campaign=mivorio_app", started.getDataString());

		// A menu item with the platform's home id, as the up arrow sends; the screen must answer
		// it by finishing.
		MenuItem home = new RoboMenuItem(android.R.id.home);
		activity.onOptionsItemSelected(home);
		assertTrue(activity.isFinishing());
	}

	/** A width-driven image capped by an ancestor keeps its ratio: 320x50 at half of the content's width. */
	@Test
	public void widthDrivenImageIsCappedByItsLimitView() {
		MivorioAboutActivity activity = Robolectric.buildActivity(MivorioAboutActivity.class).setup().get();
		ViewGroup content = (ViewGroup) activity.findViewById(R.id.about_content);
		AspectRatioImageView image = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
			.addAttribute(R.attr.aspectMode, "width").addAttribute(R.attr.limitView, "@id/about_content").addAttribute(R.attr.widthRatio, "0.5").build());
		image.setImageResource(R.drawable.mivorio_banner);
		content.addView(image);
		// The width is exactly the content's measured width and the height is unspecified, so the
		// view must derive the height from the ratio. Worked: with content 720 wide, the image is
		// 720 * 0.5 = 360 wide and 360 * 50 / 320 = 56 high after integer division.
		image.measure(MeasureSpec.makeMeasureSpec(content.getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(content.getMeasuredWidth() / 2, image.getMeasuredWidth());
		// Evaluated left to right as (w / 2) * 50 / 320 in int, so the expected value truncates as
		// integer measuring does.
		assertEquals(content.getMeasuredWidth() / 2 * 50 / 320, image.getMeasuredHeight());
	}
}
