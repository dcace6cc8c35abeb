/*
 * Robolectric tests that start the app and drive the looks strip, the grid, the search dialog, the
 * menus and touch input. They check the resulting pixels, view matrices, renderer makeup and
 * database queries. Every test calls start() first, which sets gl; the other helpers read it and
 * the inherited activity. tap() and frames() wait until the loading view is idle, so later
 * assertions see a finished look. Pixel checks compare the original photo, the photo-sized final
 * bitmap and the captured frame at one point derived from face points, using the loose near()
 * colour test.
 */
package com.selverel.instantlooks.base;

import static org.junit.Assert.*;
import static android.view.MotionEvent.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.*;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selverel.instantlooks.base.data.*;
import com.selverel.instantlooks.base.utils.LayoutSizes;
import com.selverel.instantlooks.base.widgets.LooksScrollView;
import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.math.Vector2D;

import java.io.FileOutputStream;
import java.nio.file.*;
import java.util.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LooksTest extends AppTestBase {
	/**
	 * Stays null until start() runs, so every helper that touches it needs start() first.
	 */
	InstantLooksGLView gl;

	void start() {
		gl = startApp().mGLView;
	}

	ViewGroup strip() {
		return (ViewGroup)activity.findViewById(R.id.horizontal_scroll_container);
	}

	/** The n-th strip button whose look is (not) locked. */
	ViewGroup button(boolean locked, int n) {
		for (int i = 0; i < strip().getChildCount(); i++) {
			View b = strip().getChildAt(i);
			// Because of the short-circuit &&, n only counts down on buttons whose lock state
			// matches. With n = 1, the first matching button is skipped and the second is
			// returned.
			if (((LooksData)b.getTag()).isPremium == locked && n-- == 0) {
				return (ViewGroup)b;
			}
		}
		// Reached when fewer than n + 1 buttons have the requested lock state.
		throw new AssertionError();
	}

	/** Taps the thumbnail, lets the look be applied and the zoom end. */
	LooksData tap(ViewGroup b) {
		// The click goes to child 0, the thumbnail, not to the button group that carries the
		// LooksData tag.
		b.getChildAt(0).performClick();
		frames(8);
		return (LooksData)b.getTag();
	}

	void frames(int n) {
		int[] i = { 0 };
		// The counter is a one-element array because a lambda can only capture effectively final
		// locals. Each evaluation of the condition counts once, so it holds only after more than n
		// evaluations and once loading has stopped.
		waitFor(() -> ++i[0] > n && !activity.mLoadingView.isLoading());
	}

	/** A photo point on the left strand of each bundled hairstyle: beside the face at eye level. */
	float[] hairPoint() {
		Vector2D[] p = activity.mCurrentModel.getFacePoints().getAllFacePoints();
		// Steps left of p[0] by 0.65 times the horizontal distance from p[0] to p[4], at p[0]'s
		// height. For example, p[0].x = 200 and p[4].x = 300 give x = 135.
		return new float[] { p[0].x - 0.65f * (p[4].x - p[0].x), p[0].y };
	}

	int finalAt(float[] pt, int dx) {
		// dx shifts the sample horizontally, so callers can look where a dragged strand should
		// have moved. The coordinates are truncated to int.
		return activity.getFinalBitmap().getPixel((int)pt[0] + dx, (int)pt[1]);
	}

	int photoAt(float[] pt, int dx) {
		return activity.mCurrentModel.getOriginalBitmap().getPixel((int)pt[0] + dx, (int)pt[1]);
	}

	Bitmap bare() {
		Bitmap photo = activity.mCurrentModel.getOriginalBitmap();
		// The photo is copied into a new ARGB_8888 bitmap because sameAs also compares
		// configuration. The copy can then be matched against the final bitmap when no hair or
		// makeup is drawn.
		Bitmap b = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
		new Canvas(b).drawBitmap(photo, 0, 0, null);
		return b;
	}

	int[] loc() {
		int[] loc = new int[2];
		// The view's offset in the window turns view coordinates into window coordinates, both for
		// the frame and for the touch events sent to the decor view.
		gl.getLocationInWindow(loc);
		return loc;
	}

	/** The frame's pixel where the photo point is shown. */
	int frameAt(float[] pt) {
		float[] s = pt.clone();
		// The photo point is mapped through the view's current matrix into view coordinates, then
		// offset by loc() into the window-sized frame.
		gl.getCurrentMatrix().mapPoints(s);
		return frame.getPixel(loc()[0] + (int)s[0], loc()[1] + (int)s[1]);
	}

	static boolean near(int a, int b) {
		// Sums the absolute red, green and blue differences and ignores alpha. For example,
		// (100,100,100) against (110,110,105) gives 25, which counts as near.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 30;
	}

	static float[] values(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return v;
	}

	void assertFollowed(Matrix expected) {
		// The GL view and the before view must carry the same matrix, each of the nine entries
		// within 0.01.
		assertArrayEquals(values(expected), values(gl.getCurrentMatrix()), 0.01f);
		assertArrayEquals(values(expected), values(activity.mBeforeView.getContentMatrix()), 0.01f);
	}

	/** Fingers at x,y pairs of the photo view, sent into the window. */
	void touch(int action, float... xy) {
		// xy holds x,y pairs in view coordinates; an odd trailing value is ignored.
		int n = xy.length / 2;
		PointerCoords[] pc = new PointerCoords[n];
		int[] loc = loc();
		for (int i = 0; i < n; i++) {
			pc[i] = new PointerCoords();
			pc[i].x = loc[0] + xy[2 * i];
			pc[i].y = loc[1] + xy[2 * i + 1];
		}
		// The pointer id array has two entries, so at most two fingers can be sent. Dispatching
		// through the decor view routes the event as real input would reach the GL view.
		activity.getWindow().getDecorView().dispatchTouchEvent(obtain(0, 0, action, n, new int[] { 0, 1 }, pc, 0, 1, 1, 0, 0, 0, 0));
	}

	void drag(float dx, float dy) {
		// Starts at the view centre and moves in two halves before lifting, then lets one frame
		// pass so the result is applied.
		float x = gl.getWidth() / 2f, y = gl.getHeight() / 2f;
		touch(ACTION_DOWN, x, y);
		touch(ACTION_MOVE, x + dx / 2, y + dy / 2);
		touch(ACTION_MOVE, x + dx, y + dy);
		touch(ACTION_UP, x + dx, y + dy);
		frames(1);
	}

	@Test
	public void browseShowsRoundThumbnailsLocksPremiumLooksAndHandleTogglesGrid() throws Exception {
		start();
		for (int i = 0; i < strip().getChildCount(); i++) {
			ViewGroup b = (ViewGroup)strip().getChildAt(i);
			LooksData look = (LooksData)b.getTag();
			int w = b.getWidth(), h = b.getHeight();
			Bitmap whole = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Bitmap thumb = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			b.draw(new Canvas(whole));
			b.getChildAt(0).draw(new Canvas(thumb));
			// round: the look's own thumbnail in the middle, nothing in the corners
			byte[] jpg = Files.readAllBytes(Paths.get("src/main/assets/libs/Database/hairstyles", look.hairData.thumbnail));
			Bitmap asset = BitmapFactory.decodeByteArray(jpg, 0, jpg.length);
			// Only the centre pixels are compared, so the test does not depend on how the
			// thumbnail is scaled.
			assertTrue(near(asset.getPixel(asset.getWidth() / 2, asset.getHeight() / 2), thumb.getPixel(w / 2, h / 2)));
			// A pixel one in from the bottom-left corner must be fully transparent, which shows
			// the thumbnail is clipped round.
			assertEquals(0, Color.alpha(thumb.getPixel(1, h - 2)));
			// the star: over the top right corner of premium looks, nowhere on the others
			assertEquals(look.isPremium, whole.getPixel(7 * w / 8, h / 8) != thumb.getPixel(7 * w / 8, h / 8));
		}
		View handle = activity.findViewById(R.id.drag_view);
		ViewGroup grid = (ViewGroup)activity.findViewById(R.id.grid_view);
		View scroller = activity.findViewById(R.id.horizontal_scroll_view);
		// The strip must be showing before the handle tap, so that the tap is the one that swaps
		// in the grid.
		waitFor(() -> scroller.getVisibility() == View.VISIBLE);
		handle.performClick();
		waitFor(() -> grid.getVisibility() == View.VISIBLE && scroller.getVisibility() != View.VISIBLE);
		assertEquals(strip().getChildCount(), grid.getChildCount());
		// a locked look of the grid asks for premium too
		int i = 0;
		// Needs at least one premium look in the grid; the loop stops at the first one.
		while (!((LooksData)grid.getChildAt(i).getTag()).isPremium) {
			i++;
		}
		((ViewGroup)grid.getChildAt(i)).getChildAt(0).performClick();
		assertTrue(activity.mPremiumPopup.isShown());
		handle.performClick();
		waitFor(() -> scroller.getVisibility() == View.VISIBLE && grid.getVisibility() != View.VISIBLE);
	}

	@Test
	public void handleStartsAtTheTopAndTogglesFromTheFirstTap() {
		start();
		// a drawer just laid out: the handle at the expanded end, and a tap before any slide collapses it
		LooksScrollView drawer = new LooksScrollView(activity, null);
		drawer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
		drawer.layout(0, 0, 480, 600);
		View handle = drawer.findViewById(R.id.drag_view);
		assertEquals(0, handle.getTop());
		handle.performClick();
		// Nothing else drives the drawer's scroller, so the condition calls computeScroll itself
		// until the handle reaches the far end of the drag range.
		waitFor(() -> {
			drawer.computeScroll();
			return handle.getTop() == drawer.getDragRange();
		});
	}

	@Test
	public void searchByCelebrityKeepsThatOwnersLooks() {
		start();
		List<LooksData> all = new ArrayList<>(activity.mDatabase.getLooksData());
		// The TreeSet sorts the owners and drops duplicates. With "ALL" in front, it gives the
		// exact item list the dialog must show.
		TreeSet<String> owners = new TreeSet<>();
		all.forEach(l -> owners.add(l.hairData.owner));
		List<String> expected = new ArrayList<>(owners);
		expected.add(0, "ALL");
		activity.findViewById(R.id.search_button).performClick();
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		assertEquals(expected, Arrays.asList(shadowOf(dialog).getItems()));
		// Item 2 is the second owner in sorted order, since item 0 is "ALL".
		shadowOf(dialog).clickOnItem(2);
		TextView label = (TextView)activity.findViewById(R.id.search_label);
		assertEquals(expected.get(2), label.getText().toString());
		// Filters the copied list in place and keeps database order, so the strip must hold the
		// same instances in the same order.
		all.removeIf(l -> !l.hairData.owner.equals(expected.get(2)));
		assertEquals(all.size(), strip().getChildCount());
		for (int i = 0; i < all.size(); i++) {
			assertSame(all.get(i), strip().getChildAt(i).getTag());
		}
		activity.findViewById(R.id.search_button).performClick();
		shadowOf((AlertDialog)ShadowDialog.getLatestDialog()).clickOnItem(0);
		// Choosing "ALL" clears the label and restores every look.
		assertEquals("", label.getText().toString());
		assertEquals(activity.mDatabase.getLooksData().size(), strip().getChildCount());
	}

	@Test
	public void applyingALookPutsItsHairAndMakeupOnThePhotoAndZoomsToTheFace() throws Exception {
		start();
		Bitmap photo = activity.mCurrentModel.getOriginalBitmap();
		// Index 0 of the matrix values is the x scale, which here is the fitted zoom before any
		// look is applied.
		float fitted = values(gl.getCurrentMatrix())[0];
		// The hair toggle is switched off and compare on, so the assertions below can show that
		// applying a look resets both.
		activity.mMenuTop.getChildAt(2).performClick(); // hair off
		activity.mMenuMain.getChildAt(2).performClick(); // compare on
		LooksData look = tap(button(false, 0));
		assertEquals(View.INVISIBLE, activity.mBeforeView.getVisibility());
		assertFalse(activity.mMenuMain.getChildAt(2).isSelected());
		assertFalse(activity.mMenuTop.getChildAt(2).isSelected());
		assertEquals(look.hairData.owner, ((TextView)activity.findViewById(R.id.celebrity_label)).getText().toString());

		// products recorded, their makeup handed to the renderer
		List<ProductsData> products = new ArrayList<>();
		for (ProductUsageData u : look.products) {
			products.add(u.product);
			// Each product usage maps through category, style and location to a renderer tool and
			// option. The makeup stored for that tool must carry the product colour, the amount as
			// a fraction (amount 60 gives 0.6) and the option.
			MakeupData.ToolOptionPair pair = MakeupData.getToolOptionPair(u.product.category, u.style, u.location);
			MakeupData m = JNIHelper.getShared().getMakeup(pair.tool);
			assertEquals(u.product.color, m.color);
			assertEquals(u.amount / 100f, m.intensity, 1e-6);
			assertEquals(pair.option, m.option);
		}
		// The product list must match in order, not just in content.
		assertEquals(products, gl.getProductList());

		// zoomed in to the face
		assertTrue(values(gl.getCurrentMatrix())[0] > fitted * 1.05f);

		// hair beside the face, in the photo-sized result and on screen
		Bitmap first = activity.getFinalBitmap();
		assertTrue(first.getWidth() == photo.getWidth() && first.getHeight() == photo.getHeight());
		float[] hair = hairPoint();
		assertFalse(near(photoAt(hair, 0), finalAt(hair, 0)));
		assertFalse(near(photoAt(hair, 0), frameAt(hair)));
		// The captured frame is written to target/looks-applied.png; nothing in the test reads it
		// back.
		try (FileOutputStream out = new FileOutputStream("target/looks-applied.png")) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		// another look, another picture; the same look twice does not stack its hair
		tap(button(false, 1));
		assertFalse(activity.getFinalBitmap().sameAs(first));
		// Applying look 0 again, twice, must reproduce the first result exactly, so repeated
		// applications do not add hair on top of earlier hair.
		tap(button(false, 0));
		tap(button(false, 0));
		assertTrue(activity.getFinalBitmap().sameAs(first));
	}

	@Test
	public void lockedLookOnlyOpensThePremiumPopup() {
		start();
		// tap() waits for loading to end, which a locked look must never start.
		tap(button(true, 0));
		assertTrue(activity.mPremiumPopup.isShown());
		assertTrue(activity.getFinalBitmap().sameAs(bare()));
		assertTrue(gl.getProductList().isEmpty());
	}

	@Test
	public void hairToggleHidesAndShowsTheHairWhichADragMovesElseDragsAndPinchesMoveThePhoto() {
		start();
		tap(button(false, 0));
		Bitmap withHair = activity.getFinalBitmap();
		View toggle = activity.mMenuTop.getChildAt(2);
		toggle.performClick();
		assertTrue(toggle.isSelected());
		// With the hair hidden, the final bitmap is the bare photo.
		assertTrue(activity.getFinalBitmap().sameAs(bare()));
		toggle.performClick();
		assertFalse(toggle.isSelected());
		assertTrue(activity.getFinalBitmap().sameAs(withHair));

		// with hair: a drag moves it 40 photo pixels, not the photo, and saves a hair state
		Matrix m = gl.getCurrentMatrix();
		float[] hair = hairPoint();
		int strand = finalAt(hair, 0);
		// values(m)[0] is screen pixels per photo pixel, so this drag is 40 photo pixels. At a
		// scale of 1.5 it is 60 screen pixels.
		drag(40 * values(m)[0], 0);
		assertFollowed(m);
		// The drag adds exactly one entry to gl.mHairStates.
		assertEquals(1, gl.mHairStates.size());
		// The strand colour must now be found 40 photo pixels to the right. The spot 40 pixels to
		// the left must equal the original photo exactly.
		assertTrue(near(strand, finalAt(hair, 40)));
		assertEquals(photoAt(hair, -40), finalAt(hair, -40));

		// without: spread fingers zoom in up to the largest zoom, a drag pans, closed fingers zoom
		// out to the fitted photo; the before view follows
		toggle.performClick();
		Bitmap photo = activity.mCurrentModel.getOriginalBitmap();
		// The scale at which the whole photo fits the view, the smaller of the width and height
		// ratios.
		float fit = Math.min((float)gl.getWidth() / photo.getWidth(), (float)gl.getHeight() / photo.getHeight());
		float x = gl.getWidth() / 2f, y = gl.getHeight() / 2f;
		// Each row is a starting half-spread, an ending half-spread and the expected zoom limit.
		// 10 to 100 spreads the fingers tenfold and 100 to 1 closes them a hundredfold. The test
		// expects the limit as the result, so each ratio must go past it.
		float[][] pinches = { { 10, 100, LayoutSizes.maxZoom }, { 100, 1, LayoutSizes.minZoom } };
		for (float[] p : pinches) {
			touch(ACTION_DOWN, x - p[0], y);
			// The pointer index 1 is packed into the action bits to mark the second finger going
			// down and, below, coming up.
			touch(ACTION_POINTER_DOWN | (1 << ACTION_POINTER_INDEX_SHIFT), x - p[0], y, x + p[0], y);
			touch(ACTION_MOVE, x - p[1], y, x + p[1], y);
			touch(ACTION_POINTER_UP | (1 << ACTION_POINTER_INDEX_SHIFT), x - p[1], y, x + p[1], y);
			touch(ACTION_UP, x - p[1], y);
			frames(1);
			m = gl.getCurrentMatrix();
			assertEquals(fit * p[2], values(m)[0], 1e-4);
			assertFollowed(m);
			if (p == pinches[0]) {
				// Without hair, a drag pans the photo, so the expected matrix is shifted by the
				// same screen offset before the drag.
				m.postTranslate(-20, -10);
				drag(-20, -10);
				assertFollowed(m);
			}
		}
		// Pinches and pans with the hair hidden add no hair state beyond the one saved by the
		// earlier drag.
		assertEquals(1, gl.mHairStates.size());
	}

	@Test
	public void compareShowsTheOriginalAndWhileLoadingTheMenuOnlyToasts() {
		start();
		tap(button(false, 0));
		float[] hair = hairPoint();
		View compare = activity.mMenuMain.getChildAt(2);
		compare.performClick();
		frames(1);
		assertTrue(compare.isSelected());
		// With compare on, the frame shows the original photo at the hair point; with it off, the
		// hair is back.
		assertTrue(near(photoAt(hair, 0), frameAt(hair)));
		compare.performClick();
		frames(1);
		assertFalse(compare.isSelected());
		assertFalse(near(photoAt(hair, 0), frameAt(hair)));

		// while a look is being applied, Photo, Adjust, Compare and Share only say so
		button(false, 1).getChildAt(0).performClick();
		assertTrue(activity.mLoadingView.isLoading());
		// Recorded so the test can check that none of the four menu items opened a dialog.
		Object dialog = ShadowDialog.getLatestDialog();
		// Children 0 to 3 of the main menu each produce one loading toast and change nothing else.
		for (int i = 0; i < 4; i++) {
			activity.mMenuMain.getChildAt(i).performClick();
		}
		assertEquals(4, ShadowToast.shownToastCount());
		assertEquals(activity.getString(R.string.toast_loading_message), ShadowToast.getTextOfLatestToast());
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertFalse(compare.isSelected());
		assertFalse(activity.mAdjustView.isShown());
	}

	/** Most saturated first, or with a reference colour, closest first. */
	static void assertSorted(List<ProductsData> l, int ref) {
		for (int i = 1; i < l.size(); i++) {
			int a = l.get(i - 1).color, b = l.get(i).color;
			// A reference of 0 selects the saturation order; any other reference selects the
			// squared-distance order, with ties allowed in both.
			assertTrue(ref == 0 ? DatabaseManager.getSaturation(a) >= DatabaseManager.getSaturation(b) : dist(a, ref) <= dist(b, ref));
		}
	}

	static int dist(int a, int b) {
		// Squared RGB distance, ignoring alpha. For example, (255,0,0) against (250,10,0) gives 25
		// + 100 = 125.
		int r = Color.red(a) - Color.red(b), g = Color.green(a) - Color.green(b), bl = Color.blue(a) - Color.blue(b);
		return r * r + g * g + bl * bl;
	}

	@Test
	public void productQueriesFilterAndSortTheLoadedProducts() throws Exception {
		start();
		DatabaseManager db = activity.mDatabase;
		// A category's position in this array is the category index passed to the DatabaseManager
		// queries.
		String[] categories = { "eyeshadow", "eyeliner", "mascara", "eyebrows", "lipcolor", "lipgloss", "lipliner", "foundation", "concealer", "blush" };
		JSONArray file = new JSONArray(new String(Files.readAllBytes(Paths.get("src/main/assets/libs/Database/products.json"))));
		for (int cat = 0; cat < categories.length; cat++) {
			// the file's shown products of the category, each once
			Set<Integer> ids = new HashSet<>();
			for (int i = 0; i < file.length(); i++) {
				JSONObject o = file.getJSONObject(i);
				// Only products with shadehide 0 and isVisibleOnMobile 1 count, and the set keeps
				// each ProductId once.
				if (o.getString("category").equals(categories[cat]) && o.getInt("shadehide") == 0 && o.getInt("isVisibleOnMobile") == 1) {
					ids.add(o.getInt("ProductId"));
				}
			}
			List<ProductsData> all = db.getProductsDataByCategory(cat);
			assertEquals(categories[cat], ids.size(), all.size());
			assertSorted(all, 0);
			Set<String> brands = new TreeSet<>();
			for (ProductsData p : all) {
				assertTrue(ids.contains(p.ProductId));
				brands.add(p.brand.toUpperCase(Locale.US));
				// The brand is passed in lower case, so the brand query must match regardless of
				// case.
				List<ProductsData> byBrand = db.getProductsDataByBrand(cat, p.brand.toLowerCase(Locale.US));
				assertSorted(byBrand, 0);
				// a keyword is sought in brand, name and shade, in any case, trimmed
				for (String word : new String[] { p.brand, p.name, p.shade }) {
					// The key is the word from a third of its length onward, upper-cased and
					// trimmed. For example, "Rouge" (length 5) gives "OUGE".
					String key = word.substring(word.length() / 3).toUpperCase(Locale.US).trim();
					// Spaces are added around the key, so the query must trim them before
					// matching.
					List<ProductsData> found = db.getProductsDataByKeyword(cat, " " + key + " ");
					assertSorted(found, 0);
					for (ProductsData q : all) {
						// A product must be found exactly when its brand, name or shade contains
						// the key. The "|" separators stop a match from spanning two fields.
						assertEquals((q.brand + "|" + q.name + "|" + q.shade).toUpperCase(Locale.US).contains(key), found.contains(q));
						assertEquals(q.brand.equalsIgnoreCase(p.brand), byBrand.contains(q));
					}
				}
			}
			String[] brandArray = db.getProductsBrandsByCategory(cat);
			// The brand array is sorted before comparison because only the TreeSet's order is
			// fixed. The comparison requires the database to return upper-case brands.
			Arrays.sort(brandArray);
			assertEquals(new ArrayList<>(brands), Arrays.asList(brandArray));
			// An empty or null keyword returns every product of the category in the same order.
			assertEquals(all, db.getProductsDataByKeyword(cat, ""));
			assertEquals(all, db.getProductsDataByKeyword(cat, null));

			// each colour filter of the category: the same products, closest colour first
			for (DatabaseManager.EColor c : db.getProductsColorByCategory(cat)) {
				List<ProductsData> byColor = db.getProductsDataByColor(cat, c.getColor());
				// A colour filter reorders the category's products without dropping or adding any.
				assertEquals(new HashSet<>(all), new HashSet<>(byColor));
				assertSorted(byColor, c.getColor());
			}
		}
	}
}
