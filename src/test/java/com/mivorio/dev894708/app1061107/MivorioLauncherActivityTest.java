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
		shadowOf(Looper.getMainLooper()).idle();

		ListView screenList = (ListView) activity.findViewById(R.id.screen_list);
		assertEquals(activity.getString(R.string.Audio616560_activity_title), screenList.getAdapter().getItem(0));
		shadowOf(screenList).performItemClick(0);
		assertEquals(activity.getPackageName() + ".Audio616560", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		activity.toolbar.getMenu().performIdentifierAction(R.id.about, 0);
		assertEquals(MivorioAboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.toolbar.getMenu().performIdentifierAction(R.id.settings, 0);
		assertEquals(MivorioSettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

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
		SwatchProbe activity = Robolectric.buildActivity(SwatchProbe.class).setup().get();
		for (int i = 0; i < 100 && activity.swatchColor == 0; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0xFF007868, activity.swatchColor);
		assertEquals(0xFF007868, ((ColorDrawable) activity.toolbar.getBackground()).getColor());
	}
}
