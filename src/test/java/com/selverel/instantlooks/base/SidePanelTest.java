/*
 * Checks the launch logo, the side drawer, the premium popup, the rate reminder, the back-button
 * chain and PremiumButton through the activity, asserting both state and drawn pixels. Pixel
 * checks sample a bitmap at fractional positions and sort colours with the pink and star tests.
 * launch builds the activity again after seeding the rater preferences, so the rate test walks
 * through a series of launches where each one sees the preferences left by the one before. click
 * idles the main looper so dialog callbacks have finished before the next assertion. The last test
 * builds a PremiumButton on its own and draws it into a 150-pixel square.
 */
package com.selverel.instantlooks.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.instantlooks.base.data.LooksData;
import com.selverel.instantlooks.base.widgets.PremiumButton;
import com.selverel.libs.modipage.ModiPage;
import com.selverel.libs.modipage.SmartDrawerLayout;
import com.selverel.utils.Flurry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Logo, side panel, premium popup, rating, back chain and PremiumButton. */
public class SidePanelTest extends AppTestBase {
	/**
	 * Long arithmetic matters here: daysAgo * DAY for 30 days is 2,592,000,000 ms, which is beyond
	 * the int range.
	 */
	static final long DAY = 24L * 3600 * 1000;

	int px(Bitmap b, float fx, float fy) {
		// Fractions map to pixels by truncation; on a 480-wide bitmap, 0.75 gives x = 360.
		return b.getPixel((int)(fx * b.getWidth()), (int)(fy * b.getHeight()));
	}

	static boolean pink(int c) {
		// Accepts strong red and blue with green held low, which is the logo and handle colour.
		return Color.red(c) > 200 && Color.green(c) < 150 && Color.blue(c) > 120;
	}

	static void click(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	Intent started() {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Starts at index from, so a leading header can be skipped, and keeps only visible children;
	 * every such child must be a TextView or the cast fails.
	 */
	static List<String> texts(ViewGroup g, int from) {
		List<String> out = new ArrayList<String>();
		for (int i = from; i < g.getChildCount(); i++) {
			if (g.getChildAt(i).getVisibility() == View.VISIBLE) {
				out.add(((TextView)g.getChildAt(i)).getText().toString());
			}
		}
		return out;
	}

	/** Sets the launch count and first launch as AppRater keeps them (launches < 0: as they are),
	 * creates the activity again and returns the dialog its onCreate shows, or null. */
	AlertDialog launch(int launches, int daysAgo) {
		// A negative launches value leaves the preferences as the previous activity wrote them, so
		// a test can see what the app recorded on its own.
		if (launches >= 0) {
			RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
				.putInt("launch_count", launches)
				.putLong("first_launch", System.currentTimeMillis() - daysAgo * DAY).commit();
		}
		// Resetting the dialog shadows makes the latest dialog one shown by this onCreate and not
		// a leftover.
		ShadowDialog.reset();
		ShadowAlertDialog.reset();
		activity = Robolectric.buildActivity(InstantLooksActivity.class).create().get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that was created but is not showing counts as none.
		return d != null && d.isShowing() ? d : null;
	}

	ViewGroup looks() {
		return (ViewGroup)activity.mLooksScrollView.findViewById(R.id.horizontal_scroll_container);
	}

	/** The first look button that is (not) premium. */
	ViewGroup look(boolean premium) {
		for (int i = 0; i < looks().getChildCount(); i++) {
			if (((LooksData)looks().getChildAt(i).getTag()).isPremium == premium) {
				return (ViewGroup)looks().getChildAt(i);
			}
		}
		throw new AssertionError("no look");
	}

	void openDrawer() {
		// A MENU key press, down then up, opens the drawer; the wait covers its animation.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		waitFor(() -> activity.mModiPageDrawer.isDrawerOpen(activity.mModiPage));
	}

	void back() {
		activity.onBackPressed();
		waitFor(() -> true);
	}

	@Test
	public void logoCoversInitThenFadesOutAndRefreshesAd() {
		// setup takes the activity through create, start and resume, so the window can be drawn
		// straight away.
		controller = Robolectric.buildActivity(InstantLooksActivity.class).setup();
		activity = controller.get();
		View window = activity.getWindow().getDecorView();
		// The decor view is drawn into a bitmap the size of the window to read what is on screen.
		Bitmap first = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(first));
		assertFalse(activity.mActivityReady);
		// Before init has finished the activity is not ready and the logo's pink covers this
		// point.
		assertTrue(pink(px(first, 0.75f, 0.35f)));
		// init() runs under the logo; under Robolectric its 500 ms fade-out runs within one host step
		waitFor(() -> activity.mLogoView.getParent() == null);
		assertTrue(activity.mActivityReady);
		// The ad refreshes exactly once, when the activity becomes ready.
		assertEquals(1, activity.mAdmobView.refreshCount);
		waitFor(() -> true);
		assertFalse(pink(px(frame, 0.75f, 0.35f)));
	}

	@Test
	public void sidePanelOpensWithMenuAndHandleAndOffersRateContactAndFeed() {
		startApp();
		// Cleared so the later event check sees only the drawer opening.
		Flurry.events.clear();
		ModiPage page = activity.mModiPage;
		SmartDrawerLayout drawer = activity.mModiPageDrawer;
		ViewGroup list = (ViewGroup)page.findViewById(R.id.mp_main_list_container);
		ViewGroup more = (ViewGroup)page.findViewById(R.id.mp_main_moreby_container);
		// A pink strip at the left edge is the closed drawer's handle.
		assertTrue(pink(px(frame, 0.02f, 0.5f))); // the handle
		openDrawer();
		// Four children means the header plus three feed entries, which is why texts starts at
		// index 1.
		waitFor(() -> more.getChildCount() == 4);
		assertEquals(Color.WHITE, px(frame, 0.02f, 0.25f));
		assertTrue(Flurry.events.toString(), Flurry.events.stream().anyMatch(e -> e.startsWith("ModiPage Opened")));
		assertEquals(activity.getString(R.string.app_name), ((TextView)page.findViewById(R.id.mp_main_title)).getText().toString());
		// no premium package name: no Upgrade row
		assertEquals(List.of(activity.getString(R.string.modipage_rate), activity.getString(R.string.modipage_contact)), texts(list, 0));
		assertEquals(List.of("Nail Studio", "Brow Sketch", "Shade Finder"), texts(more, 1));
		assertTrue(more.isShown());

		list.getChildAt(0).performClick();
		Intent rate = started();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		// Rate opens the app's store page through a market: URI.
		assertEquals("market://details?id=" + activity.getPackageName(), rate.getDataString());
		list.getChildAt(1).performClick();
		// Contact wraps a mailto SENDTO in a chooser, so the mail intent is the chooser's
		// EXTRA_INTENT.
		Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		// Feed entries open their own targets, which may be a market: store page or a web address.
		more.getChildAt(1).performClick();
		assertEquals("market://details?id=com.example.nailstudio", started().getDataString());
		more.getChildAt(3).performClick();
		assertEquals("http://suggestions.example/apps/shadefinder", started().getDataString());

		back();
		waitFor(() -> !drawer.isDrawerOpen(page));
		// Back only closes the open drawer; it does not ask to exit.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		View handle = activity.findViewById(R.id.modipage_handle);
		// The handle is fully visible while the drawer is closed and fully transparent while it is
		// open.
		assertEquals(1f, handle.getAlpha(), 0.01f);
		handle.performClick();
		waitFor(() -> drawer.isDrawerOpen(page));
		assertEquals(0f, handle.getAlpha(), 0.01f);
		// Rate turned the rate reminder off for good
		assertNull(launch(100, 30));
	}

	@Test
	public void unreachableFeedLeavesTheListEmpty() throws Exception {
		server.failing = true;
		startApp();
		ModiPage page = activity.mModiPage;
		// The private feed thread is read by reflection and joined for up to 10 seconds so the
		// failed fetch is done before the drawer opens; null means no fetch was started.
		java.lang.reflect.Field f = ModiPage.class.getDeclaredField("mFeedThread");
		f.setAccessible(true);
		Thread feed = (Thread)f.get(page);
		if (feed != null) {
			feed.join(10000);
		}
		openDrawer();
		ViewGroup more = (ViewGroup)page.findViewById(R.id.mp_main_moreby_container);
		// Only the header remains, and the whole section is hidden.
		assertEquals(1, more.getChildCount());
		assertFalse(more.isShown());
		assertEquals(List.of(activity.getString(R.string.modipage_rate), activity.getString(R.string.modipage_contact)), texts((ViewGroup)page.findViewById(R.id.mp_main_list_container), 0));
	}

	@Test
	public void starAndLockedLookOpenPremiumPopupWithoutStoreLink() {
		startApp();
		View popup = activity.mPremiumPopup;
		ViewGroup panel = (ViewGroup)activity.mPremiumPopup.getChildAt(0);
		// Sampled before the popup opens, as the reference for the dimming check.
		int under = px(frame, 0.5f, 0.2f);
		activity.mMenuTop.getChildAt(0).performClick();
		waitFor(() -> true);
		assertTrue(popup.isShown());
		// the screen dims under a white panel
		assertTrue(Color.blue(px(frame, 0.5f, 0.2f)) < Color.blue(under) * 0.6);
		assertEquals(Color.WHITE, px(frame, 0.95f, 0.35f));
		List<String> buttons = new ArrayList<String>();
		for (int i = 0; i < panel.getChildCount(); i++) {
			if (panel.getChildAt(i) instanceof Button && panel.getChildAt(i).isShown()) {
				buttons.add(((Button)panel.getChildAt(i)).getText().toString());
			}
		}
		// Later is the only visible button, so the panel offers no store link.
		assertEquals(List.of(activity.getString(R.string.later)), buttons);
		back();
		assertFalse(popup.isShown());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		Flurry.events.clear();
		// A premium look opens the popup, loads nothing and logs no event.
		look(true).getChildAt(0).performClick();
		waitFor(() -> true);
		assertTrue(popup.isShown());
		assertNull(activity.mGLView.mLook);
		assertFalse(activity.mLoadingView.isLoading());
		assertTrue(Flurry.events.isEmpty());
		// The panel's last child closes the popup.
		panel.getChildAt(panel.getChildCount() - 1).performClick();
		assertFalse(popup.isShown());
	}

	@Test
	public void rateDialogAfterLaunchesAndDaysThenRateLaterNever() {
		// (5, 30) and (6, 2) stay silent while (6, 3) shows the dialog, so both the launch and the
		// day thresholds must be met.
		assertNull(launch(0, 0));
		assertNull(launch(5, 30));
		assertNull(launch(6, 2));
		AlertDialog d = launch(6, 3);
		assertEquals(activity.getString(R.string.dialog_rate_message), shadowOf(d).getMessage().toString());
		// Neutral is Later, and it starts nothing.
		click(d, DialogInterface.BUTTON_NEUTRAL);
		assertNull(started());
		// Later: counting starts again, the dialog comes back past the thresholds
		assertNull(launch(-1, 0));
		// Positive is Rate; it opens the store page and turns the reminder off even at 100
		// launches.
		click(launch(6, 5), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=" + activity.getPackageName(), started().getDataString());
		assertNull(launch(100, 30));

		// Clearing the preferences starts afresh so Never can be tried; Negative also turns the
		// reminder off for good.
		activity.getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().clear().commit();
		click(launch(6, 5), DialogInterface.BUTTON_NEGATIVE);
		assertNull(started());
		assertNull(launch(100, 30));
	}

	@Test
	public void backClosesDrawerPopupDetectionAdjustBeforeThenAsksExit() throws Exception {
		startApp();
		View popup = activity.mPremiumPopup;
		activity.mMenuTop.getChildAt(0).performClick();
		openDrawer();
		// The first back closes the drawer and leaves the popup open; the second back closes the
		// popup.
		back();
		assertTrue(popup.isShown());
		waitFor(() -> !activity.mModiPageDrawer.isDrawerOpen(activity.mModiPage));
		back();
		assertFalse(popup.isShown());

		// loading: back does nothing
		Flurry.events.clear();
		ViewGroup free = look(false);
		free.getChildAt(0).performClick();
		assertTrue(activity.mLoadingView.isLoading());
		// While a look is loading, back shows no exit dialog.
		activity.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		waitFor(() -> !activity.mLoadingView.isLoading() && activity.mGLView.mLook != null);
		// The first logged event is the selection of that look.
		assertEquals("Looks Selected {look_id=" + ((LooksData)free.getTag()).LookId + "}", Flurry.events.get(0));

		// a running face detection: back cancels it, the adjust view opens
		File photo = new File(activity.getCacheDir(), "pick.jpg");
		// A bundled model photo is copied to the cache and returned as the gallery pick result,
		// which starts face detection.
		try (InputStream in = activity.getAssets().open("libs/Models/model4.jpg");
				FileOutputStream out = new FileOutputStream(photo)) {
			IOUtils.copy(in, out);
		}
		activity.mMenuMain.getChildAt(0).performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		List<CharSequence> items = List.of(shadowOf(options).getItems());
		shadowOf(options).clickOnItem(items.indexOf(com.selverel.instantlooks.base.utils.DialogOptions.gallery()));
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		assertTrue(activity.mFaceDetectView.isShown());
		// Back cancels the running detection and opens the adjust view.
		activity.onBackPressed();
		assertFalse(activity.mFaceDetectView.isShown());
		assertTrue(activity.mAdjustView.isShown());
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		back();
		assertFalse(activity.mAdjustView.isShown());

		// Menu child 2 is Compare, which shows the before view.
		activity.mMenuMain.getChildAt(2).performClick();
		assertEquals(View.VISIBLE, activity.mBeforeView.getVisibility());
		assertTrue(Flurry.events.stream().anyMatch(e -> e.startsWith("Menu Selected") && e.contains("item=Compare")));
		// Reset so the null check below sees only dialogs from this back.
		ShadowAlertDialog.reset();
		back();
		assertNotEquals(View.VISIBLE, activity.mBeforeView.getVisibility());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		back();
		// With nothing left open, back asks to exit; Negative keeps the activity and Positive
		// finishes it.
		AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_exit_message), shadowOf(exit).getMessage().toString());
		click(exit, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		back();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void premiumButtonShowsLockInGravityCellAndReportsClicks() {
		PremiumButton b = new PremiumButton(RuntimeEnvironment.getApplication());
		b.setScaleType(ImageView.ScaleType.FIT_XY);
		b.setIndex(5);
		Object[] clicked = new Object[2];
		// The listener records the index and the locked flag so each click can be checked.
		b.setOnClickListener((caller, v, index, locked) -> {
			clicked[0] = index;
			clicked[1] = locked;
		});
		// Locked with top-right gravity puts the star in the top-right cell, sampled at (0.83,
		// 0.17), and not at the left middle.
		b.setImage("asset://libs/Models/model3.jpg", null, true, Gravity.TOP | Gravity.RIGHT);
		Bitmap img = draw(b);
		assertTrue(star(px(img, 0.83f, 0.17f)));
		assertFalse(star(px(img, 0.17f, 0.5f)));
		b.getChildAt(0).performClick();
		assertArrayEquals(new Object[] {5, true}, clicked);

		// Centre-left gravity moves the star to (0.17, 0.5); the locked face colour is kept for
		// the unlocked comparison.
		b.setImage("asset://libs/Models/model3.jpg", "", true, Gravity.CENTER_VERTICAL | Gravity.LEFT);
		img = draw(b);
		assertTrue(star(px(img, 0.17f, 0.5f)));
		assertFalse(star(px(img, 0.83f, 0.17f)));
		int lockedFace = px(img, 0.5f, 0.5f);

		b.setImage("asset://libs/Models/model3.jpg", null, false, Gravity.TOP | Gravity.RIGHT);
		img = draw(b);
		assertFalse(star(px(img, 0.17f, 0.5f)));
		// the photo's skin, no longer under the white veil
		int face = px(img, 0.5f, 0.5f);
		// Unlocked, the face is clearly red over blue, with blue at least 30 below the veiled
		// colour.
		assertTrue(Color.red(face) > Color.blue(face) + 50 && Color.blue(face) < Color.blue(lockedFace) - 30);
		b.getChildAt(0).performClick();
		assertArrayEquals(new Object[] {5, false}, clicked);
	}

	static boolean star(int c) {
		// Accepts strong red, middling green and low blue, the star's colour.
		return Color.red(c) > 200 && Color.green(c) > 140 && Color.blue(c) < 90;
	}

	static Bitmap draw(View v) {
		// EXACTLY 150 in both directions fixes the size, so fractional samples fall on the same
		// cells every time.
		int spec = View.MeasureSpec.makeMeasureSpec(150, View.MeasureSpec.EXACTLY);
		v.measure(spec, spec);
		v.layout(0, 0, 150, 150);
		Bitmap b = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}
}
