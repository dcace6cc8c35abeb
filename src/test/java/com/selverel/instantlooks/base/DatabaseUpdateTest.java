/*
 * Robolectric tests of the looks-database update that each launch checks for. They cover when the
 * question appears (a day after the last update, storage, connection, new looks on the server) and
 * what Yes, Later and Cancel lead to. Yes copies the current resources into the next numbered
 * folder and downloads into it; the app switches to that folder only on success. Helpers fake free
 * storage and connectivity through shadows, write the "database" preferences, and seed res/0 from
 * the bundled assets. settle() waits for DatabaseManager's threads before the latest dialog is
 * read.
 */
package com.selverel.instantlooks.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.selverel.instantlooks.base.data.DatabaseManager;
import com.selverel.stubserver.StubServer;
import com.selverel.utils.FilePaths;
import com.selverel.utils.Flurry;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class DatabaseUpdateTest extends AppTestBase {
	/**
	 * Both are in milliseconds, to match System.currentTimeMillis().
	 */
	static final long DAY = 24L * 60 * 60 * 1000, MINUTE = 60 * 1000;
	final Context app = RuntimeEnvironment.getApplication();
	final ConnectivityManager cm = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * Kept from construction so device(..., true) can put the original network back after a test
	 * set it to null.
	 */
	final NetworkInfo network = cm.getActiveNetworkInfo();

	SharedPreferences prefs() {
		return app.getSharedPreferences("database", Context.MODE_PRIVATE);
	}

	File res(int n) {
		return new File(app.getExternalFilesDir(null), "res/" + n);
	}

	/** Free storage (MB) and connection, as StatFs and ConnectivityManager report them. */
	void device(int freeMb, boolean online) {
		// Converts megabytes into StatFs blocks, with total, free and available all set to the
		// same count.
		int blocks = freeMb * (1024 * 1024 / ShadowStatFs.BLOCK_SIZE);
		ShadowStatFs.registerStats(app.getExternalFilesDir(null), blocks, blocks, blocks);
		shadowOf(cm).setActiveNetworkInfo(online ? network : null);
	}

	void lastUpdateAgo(long ms) {
		// Stored as now minus ms, so the app sees its last update that long ago; commit() writes
		// synchronously.
		prefs().edit().putLong("last_update", System.currentTimeMillis() - ms).commit();
	}

	/** Resources of an earlier update in res/0 (the bundled set, the last look modified at looksToken). */
	void earlierUpdate(int looksToken) throws Exception {
		// The last look's lastModified decides how many looks the server counts as newer: 102
		// gives 10 and 18 gives 12 in the tests below.
		assertTrue(FilePaths.copyAssetDirToDir("libs/Database", res(0)));
		File looks = new File(res(0), "looks.json");
		JSONArray array = new JSONArray(read(looks));
		array.getJSONObject(array.length() - 1).put("lastModified", looksToken);
		Files.write(looks.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
		prefs().edit().putInt("current_dir", 0).commit();
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static int looksIn(String dir) throws Exception {
		return new JSONArray(read(new File(dir, "looks.json"))).length();
	}

	/** Lets the database threads finish and their posts run; the latest dialog then. */
	AlertDialog settle() {
		String prefix = DatabaseManager.class.getName() + "$";
		// The wait lasts until no live thread's class name starts with DatabaseManager's name plus
		// "$"; the idle that follows runs what those threads posted.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(prefix)));
		shadowOf(Looper.getMainLooper()).idle();
		// This may be a dialog from an earlier step; callers compare by identity to tell whether a
		// new one appeared.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits for a dialog other than the one given. */
	AlertDialog nextDialog(AlertDialog previous) {
		// Compared by identity; with null, any showing dialog ends the wait.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** The load and update check that each launch runs. */
	void reload() {
		activity.mDatabase.loadData();
	}

	int stripLooks() {
		return ((ViewGroup)activity.findViewById(R.id.horizontal_scroll_container)).getChildCount();
	}

	/** A server of this test's own (so images it corrupts stay its own); startServer() goes back to the shared one. */
	StubServer ownServer() throws Exception {
		StubServer own = StubServer.start(0);
		// Only the port changes; the proxy host is still localhost from startServer().
		System.setProperty("http.proxyPort", String.valueOf(own.getPort()));
		return own;
	}

	@Test
	public void asksADayAfterTheLastUpdateWithStorageConnectionAndTenChanges() throws Exception {
		earlierUpdate(102);
		device(300, true);
		long before = System.currentTimeMillis();
		startApp();
		// first launch: only the time is recorded
		assertNull(settle());
		long recorded = prefs().getLong("last_update", 0);
		assertTrue(recorded >= before && recorded <= System.currentTimeMillis());

		// A minute short of a day: no question.
		lastUpdateAgo(DAY - MINUTE);
		reload();
		assertNull(settle());
		lastUpdateAgo(DAY + MINUTE);
		// Over a day, but offline: no question.
		device(300, false);
		reload();
		assertNull(settle());
		// Online with 199 MB free gives no question, while 201 MB below does, so the storage limit
		// lies between these two values.
		device(199, true);
		reload();
		assertNull(settle());

		device(201, true);
		reload();
		AlertDialog ask = settle();
		assertTrue(ask.isShowing());
		assertEquals(app.getString(R.string.dialog_update_title), shadowOf(ask).getTitle().toString());
		// the server has 10 looks modified after 102
		assertEquals("There are 10 new looks. Download them now?", message(ask));
	}

	@Test
	public void yesCopiesCurrentResourcesDownloadsAndTheNextLaunchUsesTheNewFolder() throws Exception {
		earlierUpdate(18);
		// A marker file shows that everything in res/0 is carried over into res/1, not just the
		// database files.
		assertTrue(new File(res(0), "marker").createNewFile());
		device(300, true);
		lastUpdateAgo(2 * DAY);
		StubServer own = ownServer();
		// a file already in place with the right MD5 is not downloaded again
		own.corruptImage("front_11.jpg");
		try {
			startApp();
			// With null, the first dialog that shows is accepted.
			AlertDialog ask = nextDialog(null);
			assertEquals("There are 12 new looks. Download them now?", message(ask));
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs what the click posted, which shows the toast and the progress bar.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(app.getString(R.string.toast_update_message), ShadowToast.getTextOfLatestToast());
			View bar = activity.findViewById(R.id.update_progress_bar);
			assertEquals(View.VISIBLE, bar.getVisibility());

			AlertDialog done = nextDialog(ask);
			assertEquals(app.getString(R.string.dialog_update_success_message), message(done));
			assertEquals(View.GONE, bar.getVisibility());
			assertEquals(100, activity.mUpdateProgress.getProgress());
		} finally {
			// Runs even when an assertion fails, so later tests get the shared server back.
			own.stop();
			startServer();
		}
		File dir = res(1), hair = new File(dir, "hairstyles");
		assertTrue(new File(dir, "marker").isFile());
		// res/1 holds the bundled looks plus the server's.
		assertEquals(looksIn("src/main/assets/libs/Database") + looksIn("stubs/server"), looksIn(dir.getPath()));
		assertEquals(30, hair.list().length);
		for (String name : new String[] { "thumb_51.jpg", "front_61.jpg", "alpha_62.jpg" }) {
			assertArrayEquals(name, Files.readAllBytes(new File("stubs/server/hairstyles", name).toPath()),
					Files.readAllBytes(new File(hair, name).toPath()));
		}
		// front_11 matches the bundled copy, because the corrupted server copy was never fetched.
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/libs/Database/hairstyles/front_11.jpg").toPath()),
				Files.readAllBytes(new File(hair, "front_11.jpg").toPath()));
		assertEquals(1, prefs().getInt("current_dir", -1));

		// loaded again in this session: the looks of res/1, which stays
		int bundled = stripLooks();
		reload();
		waitFor(() -> stripLooks() > bundled);
		assertEquals(hair.getAbsolutePath(), activity.mDatabase.getCurrentHairstylesDir());
		assertTrue(hair.isDirectory());

		// next launch: the looks of res/1, res/0 deleted; no question (no changes after the update)
		controller.pause().stop().destroy();
		lastUpdateAgo(2 * DAY);
		startApp();
		// Taken before settling, so assertSame shows that no new dialog appeared.
		AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
		assertSame(last, settle());
		assertEquals(hair.getAbsolutePath(), activity.mDatabase.getCurrentHairstylesDir());
		assertTrue(stripLooks() > bundled);
		assertFalse(res(0).exists());
	}

	@Test
	public void aFailedDownloadDeletesTheNewFolderAndKeepsTheData() throws Exception {
		device(300, true);
		lastUpdateAgo(2 * DAY);
		// Read now so the end of the test can check that the failures did not move it.
		long lastUpdate = prefs().getLong("last_update", 0);
		startApp();
		int bundled = stripLooks();
		String hairDir = activity.mDatabase.getCurrentHairstylesDir();

		// server down
		AlertDialog ask = nextDialog(null);
		// The server fails only after the question is shown, so only the download is hit.
		server.failing = true;
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AlertDialog failed = nextDialog(ask);
		assertEquals(app.getString(R.string.dialog_update_failure_message), message(failed));
		// With no earlier update, the new folder would be res/0, and it is gone after the failure.
		assertFalse(res(0).exists());
		server.failing = false;

		// an image whose MD5 does not match
		StubServer own = ownServer();
		own.corruptImage("alpha_61.jpg");
		try {
			reload();
			ask = nextDialog(failed);
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			failed = nextDialog(ask);
			assertEquals(app.getString(R.string.dialog_update_failure_message), message(failed));
		} finally {
			own.stop();
			startServer();
		}
		assertFalse(res(0).exists());
		assertEquals(View.GONE, activity.mUpdateProgress.getVisibility());
		// No current_dir is stored, so the app still uses the data it had before.
		assertEquals(-1, prefs().getInt("current_dir", -1));
		assertEquals(lastUpdate, prefs().getLong("last_update", 0));
		assertEquals(hairDir, activity.mDatabase.getCurrentHairstylesDir());
		assertEquals(bundled, stripLooks());
	}

	@Test
	public void loadingAgainTwiceAtOnceGivesTheSameLooksAndProducts() {
		startApp();
		int looks = activity.mDatabase.getLooksData().size();
		int[] products = new int[10];
		for (int c = 0; c < 10; c++) {
			products[c] = activity.mDatabase.getProductsDataByCategory(c).size();
		}
		// Two loads back to back, the second starting while the first may still run; the counts
		// must not double.
		reload();
		reload();
		settle();
		assertEquals(looks, activity.mDatabase.getLooksData().size());
		for (int c = 0; c < 10; c++) {
			assertEquals(products[c], activity.mDatabase.getProductsDataByCategory(c).size());
		}
	}

	@Test
	public void laterRecordsTheTimeAndCancelOnlyTracks() throws Exception {
		device(300, true);
		lastUpdateAgo(2 * DAY);
		long lastUpdate = prefs().getLong("last_update", 0);
		startApp();
		AlertDialog ask = nextDialog(null);
		// Cancelling counts only as an event: nothing is recorded and nothing is downloaded.
		ask.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Update Option Selected {option=Cancel}", Flurry.events.get(Flurry.events.size() - 1));
		// last_update is unchanged, so the next reload asks again.
		assertEquals(lastUpdate, prefs().getLong("last_update", 0));
		assertFalse(res(0).exists());
		assertEquals(View.GONE, activity.mUpdateProgress.getVisibility());

		// asked again, Later
		reload();
		ask = nextDialog(ask);
		long before = System.currentTimeMillis();
		// The negative button is Later, which stores the current time as the last update.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Update Option Selected {option=Later}", Flurry.events.get(Flurry.events.size() - 1));
		assertTrue(prefs().getLong("last_update", 0) >= before);
		reload();
		// The same dialog as before: with last_update now recent, this reload does not ask.
		assertSame(ask, settle());
	}
}
