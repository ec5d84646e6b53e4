/*
 * Runs the installed launcher activity under Robolectric on a 360 by 640 dp xhdpi screen. If the
 * launcher finishes at once, the test follows it to the activity it started. It then lets the main
 * looper settle, draws the window into a bitmap and writes that bitmap out as a PNG.
 */
package org.quasavel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: launches the launcher activity (and the screen
 * it hands on to, such as the first-run wizard) with the GeoNames replacement running, and saves
 * what it shows as target/start.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

	@Test
	public void start() throws Exception {
		TestSupport.startGeoNames();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The launcher class is loaded by name from the package manager's launch intent, so the
		// test follows whatever the manifest declares.
		Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
				.loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		Intent next = shadowOf(activity).getNextStartedActivity();
		// Only a launcher that is finishing and has started something is replaced; otherwise its
		// own window is drawn.
		if (activity.isFinishing() && next != null) {
			activity = Robolectric.buildActivity(Activity.class.getClassLoader()
					.loadClass(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		// Runs everything posted to the main looper, so the drawing shows the settled screen and
		// the decor view has its laid-out size.
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new android.graphics.Canvas(bitmap));
		// The start.png system property, when set, replaces the default output path.
		File png = new File(System.getProperty("start.png", "target/start.png"));
		OutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Shown: " + activity.getClass().getName() + ", saved as " + png.getAbsolutePath());
	}
}
