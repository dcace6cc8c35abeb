package com.selverel.instantlooks.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selverel.stubserver.StubServer;

import java.io.IOException;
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

	@Before
	public void startServer() throws IOException {
		if (server == null) {
			server = StubServer.start(0);
		}
		server.failing = false;
		System.setProperty("http.proxyHost", "localhost");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	protected InstantLooksActivity startApp() {
		controller = Robolectric.buildActivity(InstantLooksActivity.class).setup();
		activity = controller.get();
		waitFor(() -> activity.mActivityReady && activity.mDatabaseReady && !activity.mLoadingView.isLoading());
		return activity;
	}

	/** Runs the main looper (and lets background threads work) until cond holds, 20 s at most. */
	protected static void waitFor(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
