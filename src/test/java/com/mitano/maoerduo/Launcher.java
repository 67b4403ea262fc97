/*
 * Runs the app the way a device launch would: each activity a screen starts is built and set up in
 * turn, and the main looper is drained between polls. The last screen still showing is then drawn
 * into a bitmap and written out as a PNG.
 */
package com.mitano.maoerduo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * The start command's host: starts the app from the manifest's launcher intent against the
 * replacement server, follows the screens it opens until none opens for 3 s, then prints which
 * screen shows and saves its picture as target/screenshot.png.
 */
public class Launcher extends Harness {

	@Test
	public void start() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = null;
		long rest = 0;
		// The loop keeps going while a started activity is still pending, or until 3000 ms have
		// passed since the last new screen; a screen that opens another one resets that window.
		while (intent != null || System.currentTimeMillis() < rest) {
			if (intent != null) {
				screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
						.asSubclass(Activity.class), intent).setup().get();
				rest = System.currentTimeMillis() + 3000;
			}
			Thread.sleep(50);
			// Idling the main looper runs the work the screens have posted, which is where they
			// start the next activity; getNextStartedActivity then takes that intent, or null.
			shadowOf(Looper.getMainLooper()).idle();
			intent = shadowOf(screen).getNextStartedActivity();
		}
		// The decor view has its size from setup, and that size sets the size of the bitmap it is
		// drawn into.
		View view = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screenshot.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Showing: " + screen.getClass().getSimpleName() + " (target/screenshot.png)");
	}
}
