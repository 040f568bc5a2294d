package com.mivorio.dev894708.app1061107;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start runner, kept out of the test run (mvn -q -Pstart test): starts the manifest's launcher
 * activity with the app's Application, prints the texts on the screen and draws it into
 * target/start.png; then taps the launcher's first entry and does the same with the screen it
 * opens (target/start-screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		// Robolectric runs no service that is bound: as the system would, the host gives the
		// screens the player and the download cache.
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, AudioService.class),
				Robolectric.buildService(AudioService.class).create().get().onBind(null));
		shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(application, AudioCacheService.class),
				new ComponentName(application, AudioCacheService.class), Robolectric.buildService(AudioCacheService.class).create().get().onBind(null));
		Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		System.out.println(application.getClass().getSimpleName() + " started " + launcher.getSimpleName() + "; on screen:");
		show(activity, "target/start.png");

		// the first screen the launcher lists, as a tap opens it
		shadowOf((ListView) activity.findViewById(R.id.screen_list)).performItemClick(0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(open.getComponent().getClassName());
		System.out.println("A tap on its first entry opens " + screen.getSimpleName() + "; on screen:");
		show(Robolectric.buildActivity(screen, open).setup().get(), "target/start-screen.png");
	}

	/** Prints the texts on the activity's screen and draws it into the file. */
	private static void show(Activity activity, String file) throws Exception {
		// The toolbar's palette is decoded off the main thread.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View screen = activity.getWindow().getDecorView();
		printTexts(screen);
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Drawn to " + file);
	}

	private static void printTexts(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
