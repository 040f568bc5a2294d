/*
 * Tests the launcher screen. Its list must hold the seven screen titles in the order of the
 * resource array. A click on each row must start that screen's activity, and the toolbar's about
 * and settings items must start their activities. A second test subclasses the launcher to catch
 * the colour handed to onToolbarSwatchReady once the toolbar image's palette is ready, and checks
 * that the toolbar background took that colour.
 */
package com.mivorio.dev894708.app1061107;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class MivorioLauncherActivityTest {

	@Test
	public void listsTheScreensAndOpensTheChosenOneAboutAndSettings() {
		MivorioLauncherActivity activity = Robolectric.buildActivity(MivorioLauncherActivity.class).setup().get();
		// Runs the work posted to the main looper during setup, so the list is filled before it is
		// counted.
		shadowOf(Looper.getMainLooper()).idle();

		// the seven screens in the order of R.array.activity_000_classes
		Class<?>[] screens = {Audio616553.class, Audio616558.class, Audio616559.class, Audio616560.class, Audio616562.class, Audio616563.class, Audio616564.class};
		int[] titles = {R.string.Audio616553_activity_title, R.string.Audio616558_activity_title, R.string.Audio616559_activity_title,
				R.string.Audio616560_activity_title, R.string.Audio616562_activity_title, R.string.Audio616563_activity_title, R.string.Audio616564_activity_title};
		ListView screenList = (ListView) activity.findViewById(R.id.screen_list);
		assertEquals(screens.length, screenList.getCount());
		for (int i = 0; i < screens.length; i++) {
			assertEquals(activity.getString(titles[i]), screenList.getItemAtPosition(i));
			// Each click starts one activity, and getNextStartedActivity removes it, so each pass
			// of the loop sees only its own row's intent.
			shadowOf(screenList).performItemClick(i);
			assertEquals(screens[i].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		}

		// performIdentifierAction runs the item's handler as a tap would; 0 means no flags.
		activity.toolbar.getMenu().performIdentifierAction(R.id.about, 0);
		assertEquals(MivorioAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.toolbar.getMenu().performIdentifierAction(R.id.settings, 0);
		assertEquals(MivorioSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Overrides the hook only to record the swatch colour, ignoring the text colour; 0 means not
	 * yet delivered, since an opaque colour is never 0.
	 */
	public static class SwatchProbe extends MivorioLauncherActivity {
		int swatchColor;

		@Override
		protected void onToolbarSwatchReady(int swatchColor, int textColor) {
			this.swatchColor = swatchColor;
		}
	}

	/** The placeholder is solid #00796B; Palette keeps 5 bits a channel, so its swatch is #007868. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void toolbarTakesTheSwatchOfTheToolbarImage() throws InterruptedException {
		// The palette needs real bitmap pixels, which the NATIVE graphics mode above supplies.
		SwatchProbe activity = Robolectric.buildActivity(SwatchProbe.class).setup().get();
		// Waits up to 100 * 50 ms = 5 s and idles the main looper each time, so a result posted
		// back from another thread gets delivered; stops as soon as swatchColor is set.
		for (int i = 0; i < 100 && activity.swatchColor == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The int literal is negative (alpha 0xFF), as getRgb-style colours are, so it compares
		// equal to the stored int.
		assertEquals(0xFF007868, activity.swatchColor);
		assertEquals(0xFF007868, ((ColorDrawable) activity.toolbar.getBackground()).getColor());
	}
}
