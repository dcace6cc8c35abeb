/*
 * Starts the app under Robolectric through AppTestBase and writes the last drawn frame of its
 * window to a PNG. It waits until the logo view is hidden and then a further 1.5 s.
 */
package com.selverel.instantlooks.base;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The README's start (not one of the tests): the host's part only. Starts the stub server, builds
 * InstantLooksActivity, lets its looper run until the logo has faded and the looks have loaded, and
 * saves a PNG of the window to target/instantlooks.png.
 */
public class AppLauncher extends AppTestBase {
	@Test
	public void start() throws Exception {
		startApp();
		waitFor(() -> !activity.mLogoView.isShown());
		// The deadline is fixed once; waitFor keeps running the looper and redrawing frame until
		// it passes, so the saved image shows the state after that time.
		long shown = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > shown);
		File out = new File("target/instantlooks.png");
		try (FileOutputStream fs = new FileOutputStream(out)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, fs);
		}
		System.out.println("Instant Looks is up; window saved to " + out.getAbsolutePath());
	}
}
