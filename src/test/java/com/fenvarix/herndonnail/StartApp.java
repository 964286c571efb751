package com.fenvarix.herndonnail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.fenvarix.herndonnail.constants.Globals;
import com.fenvarix.salonserver.SalonServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (not part of the test run): `mvn -q -B test -Dtest=StartApp` starts the salon
 * server stand-in, launches the app from its launcher activity under Robolectric, and saves what
 * the screen shows in target/screenshots: the location picker after the splash (start.png), and
 * the Coppell salon's home after picking it (spa-home.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		SalonServer server = SalonServer.start(0);
		Globals.SERVER_URL = server.getBaseUrl();
		Globals.refreshStaticVariables();
		Context app = RuntimeEnvironment.getApplication();
		// The test starts from the manifest's launcher activity, the first screen a user would
		// see.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity home = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		// The splash gives way to the picker after 2 s.
		for (int i = 0; i < 100 && home.findViewById(R.id.pick_layout) == null; i++) {
			// Waits at most 100 × 50 ms = 5 s. If the picker never shows, the click below throws
			// NullPointerException.
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		home.findViewById(R.id.pick_layout).performClick();
		save(home, "start.png");

		// Child 1 is the second row shown, Coppell.
		View coppell = ((android.widget.ListView) home.findViewById(R.id.location_list)).getChildAt(1);
		coppell.performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		Activity spa = Robolectric.buildActivity(SpaHome.class, next).setup().get();
		// SpaHome's GetBeacons task fetches the beacons and keeps them in the preferences.
		for (int i = 0; i < 200 && Globals.loadPreferences(spa, "beacons").isEmpty(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		save(spa, "spa-home.png");
		System.out.println("Beacons from the salon server: " + Globals.loadPreferences(spa, "beacons"));
		server.stop();
	}

	static void save(Activity activity, String name) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// createBitmap throws on a zero width or height, so the window must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Real pixels come only from the class's NATIVE graphics mode.
		root.draw(new Canvas(bitmap));
		File file = new File("target/screenshots", name);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value 100 is ignored.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved: " + file.getAbsolutePath());
	}
}
