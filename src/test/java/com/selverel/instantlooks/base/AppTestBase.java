/*
 * Base class for the Robolectric tests: before each test it makes sure one shared stub server is
 * running and points the JVM's HTTP proxy at it. startApp() builds InstantLooksActivity and waits
 * for it to be ready. waitFor() does the host's share of the work in a loop: it advances the
 * paused main looper, draws the window into frame, and sleeps so background threads can run.
 * Subclasses call startApp() before they touch activity or frame.
 */
package com.selverel.instantlooks.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.selverel.stubserver.StubServer;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Shared by the tests and the start: runs the stub server (the JVM's HTTP proxy, so the app keeps
 * its URLs) and starts the activity as the host does, letting its looper run until it is ready.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static StubServer server;
	protected ActivityController<InstantLooksActivity> controller;
	protected InstantLooksActivity activity;
	/** The last frame drawn of the window. */
	protected Bitmap frame;

	@Before
	public void startServer() throws IOException {
		// One server serves the whole JVM run; the failing flag is reset for every test, so a test
		// that turns it on does not affect the next one.
		if (server == null) {
			server = StubServer.start(0);
		}
		server.failing = false;
		// The app's HTTP requests go through this proxy, so they reach the stub server without any
		// change to their URLs.
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	protected InstantLooksActivity startApp() {
		controller = Robolectric.buildActivity(InstantLooksActivity.class).setup();
		activity = controller.get();
		waitFor(() -> activity.mActivityReady && activity.mDatabaseReady && !activity.mLoadingView.isLoading());
		return activity;
	}

	/**
	 * Does the host's part until cond holds, 20 s at most: runs the main looper, draws a frame of
	 * the window (the host draws; Robolectric by itself does not) and lets background threads work.
	 */
	protected void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Each round advances the main looper's clock by 100 ms, so delayed posts and
			// animations move forward.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (activity != null) {
				View window = activity.getWindow().getDecorView();
				// A new bitmap is made only when the window size changes; Math.max(1, ...) is
				// needed because a window that has not been laid out yet has zero size.
				if (frame == null || frame.getWidth() != window.getWidth() || frame.getHeight() != window.getHeight()) {
					frame = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888);
				}
				window.draw(new Canvas(frame));
			}
			if (cond.getAsBoolean()) {
				return;
			}
			// Checked after cond, so a condition that holds on the last round still passes; after
			// 20 s the test fails with an AssertionError.
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				// A real sleep, so worker threads can make progress between rounds.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
