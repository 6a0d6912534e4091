package com.fensabex.anacode;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start command (README): grants storage, starts AnacodeActivity under
 * Robolectric, lets it settle and writes a picture of its window to target/anacode.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AnacodeHost {

	/** Starts the activity as a phone whose user granted storage would. */
	public static AnacodeActivity start() {
		Application app = RuntimeEnvironment.getApplication();
		// Granted before the activity is built so its start-up already sees storage access.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		AnacodeActivity activity = Robolectric.buildActivity(AnacodeActivity.class).setup().visible().get();
		// Runs the main-thread work posted during setup so callers get a settled activity.
		ShadowLooper.idleMainLooper();
		return activity;
	}

	@Test
	public void run() throws Exception {
		AnacodeActivity activity = start();
		// Gives other threads a second to post results, which the next idle then runs.
		Thread.sleep(1000);
		ShadowLooper.idleMainLooper();
		View root = activity.getWindow().getDecorView();
		// Window size as laid out by setup().visible(); ARGB_8888 takes four bytes per pixel.
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The target directory must already exist under the working directory, or this throws.
		try (FileOutputStream out = new FileOutputStream("target/anacode.png")) {
			// PNG is lossless, so the quality value 100 is ignored.
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
