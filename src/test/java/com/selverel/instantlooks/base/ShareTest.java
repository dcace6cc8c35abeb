/*
 * Drives the share dialog end to end through the running activity. Each test starts the app, taps
 * a free look that has at least one product link, opens Share and picks a choice by its text. The
 * helpers then check what that choice left behind: files in the public Pictures directory, paths
 * handed to the media scanner, the started intent and its image attachments, toasts, dialogs, and
 * the ad and event logs. Images are compared with a sampled mean channel difference, so a shared
 * image counts as final when it is within 2 of the working bitmap and more than 10 away from the
 * bare photo. Some tests change shared state part way through, such as the installed email app or
 * the app store, and restore it in a finally block.
 */
package com.selverel.instantlooks.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;

import com.selverel.instantlooks.base.data.LooksData;
import com.selverel.instantlooks.base.data.ProductUsageData;
import com.selverel.instantlooks.base.data.ProductsData;
import com.selverel.utils.AppKeys;
import com.selverel.utils.ChartBoostUtils;
import com.selverel.utils.Flurry;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** Share: the dialog's choices, each through the activity and ImageSharer. */
public class ShareTest extends AppTestBase {

	/** Starts the app and taps the n-th unlocked look of the strip with a product link; returns that look. */
	LooksData startWithLook(int n) {
		startApp();
		return tapLook(n);
	}

	/**
	 * Counts looks from the left and selects the n-th look that passes the premium and
	 * product-link checks.
	 */
	LooksData tapLook(int n) {
		ViewGroup strip = (ViewGroup)activity.mLooksScrollView.findViewById(R.id.horizontal_scroll_container);
		for (int i = 0; i < strip.getChildCount(); i++) {
			LooksData look = (LooksData)strip.getChildAt(i).getTag();
			// Because && short-circuits, n is decremented only for qualifying looks, so n = 1
			// selects the second qualifying look and skips premium or linkless ones in between.
			if (!look.isPremium && products(look).stream().anyMatch(p -> p.vendorUrl != null && !p.vendorUrl.isEmpty()) && n-- == 0) {
				((ViewGroup)strip.getChildAt(i)).getChildAt(0).performClick();
				// Waits until loading has ended and the GL view holds as many products as the
				// look's distinct products; sharing earlier would capture a half-applied look.
				waitFor(() -> !activity.mLoadingView.isLoading() && activity.mGLView.getProductList().size() == products(look).size());
				return look;
			}
		}
		// Reached when fewer than n + 1 looks qualify.
		throw new AssertionError("no unlocked look");
	}

	/**
	 * Collects a look's products in first-use order with duplicates dropped, since several usages
	 * may name the same product; contains uses equals, so that decides what counts as a duplicate.
	 */
	static List<ProductsData> products(LooksData look) {
		List<ProductsData> list = new ArrayList<ProductsData>();
		for (ProductUsageData u : look.products) {
			if (!list.contains(u.product)) {
				list.add(u.product);
			}
		}
		return list;
	}

	/** Taps Share and picks the choice with that text; returns the share dialog's choices. */
	List<CharSequence> share(int textId) {
		// Child 3 of the main menu opens the share dialog, which is then the latest alert dialog.
		activity.mMenuMain.getChildAt(3).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.dialog_share_title), shadowOf(dialog).getTitle().toString());
		List<CharSequence> items = Arrays.asList(shadowOf(dialog).getItems());
		// Choosing by text rather than position keeps the pick right when an item is left out, as
		// in the Samsung case; indexOf gives -1 if the text is absent.
		shadowOf(dialog).clickOnItem(items.indexOf(activity.getString(textId)));
		// Runs work posted by the click, such as saving, toasts and started intents, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return items;
	}

	static File[] pictures() {
		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
		// listFiles returns null when the directory does not exist yet, for example before any
		// save; that case is treated as no files.
		return files == null ? new File[0] : files;
	}

	static Bitmap decode(Uri uri) throws Exception {
		// Shared images must come as file: URIs so the path can be read straight from disk.
		assertEquals("file", uri.getScheme());
		return decode(new File(uri.getPath()));
	}

	static Bitmap decode(File file) throws Exception {
		// The stream is closed even if decoding throws; decodeStream returns null for data it
		// cannot read.
		try (FileInputStream in = new FileInputStream(file)) {
			return BitmapFactory.decodeStream(in);
		}
	}

	/** Mean difference per channel; the images must be the same size. */
	static double diff(Bitmap a, Bitmap b) {
		assertEquals(a.getWidth(), b.getWidth());
		assertEquals(a.getHeight(), b.getHeight());
		long sum = 0;
		// Samples every second pixel in each direction to keep the comparison cheap on large
		// images.
		for (int y = 0; y < a.getHeight(); y += 2) {
			for (int x = 0; x < a.getWidth(); x += 2) {
				int p = a.getPixel(x, y), q = b.getPixel(x, y);
				sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q));
			}
		}
		// The divisor is the number of samples times three channels: a 5 by 3 image is sampled at
		// x = 0, 2, 4 and y = 0, 2, so (6 / 2) * (4 / 2) = 6 samples and 18 channel values. The
		// result ranges from 0 to 255.
		return sum / (3.0 * ((a.getWidth() + 1) / 2) * ((a.getHeight() + 1) / 2));
	}

	/** The image is the final one the user sees (photo + hair), not the bare photo. */
	void assertFinal(Bitmap shared) {
		// Below 2 allows for JPEG loss against what is on screen; above 10 proves the hair layer
		// changed the photo.
		assertTrue("same as shown", diff(shared, activity.mCurrentModel.getWorkingBitmap()) < 2);
		assertTrue("hair on it", diff(shared, activity.mCurrentModel.getOriginalBitmap()) > 10);
	}

	/** Installs an app that answers mailto: as an email app does. */
	void addEmailApp() throws Exception {
		// Registering a component with a SENDTO filter for mailto makes email-app lookups succeed;
		// until this is called the email choice shows the no-email dialog.
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
		IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("mailto");
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
	}

	String text(int id) {
		return activity.getString(id);
	}

	@Test
	public void saveToGalleryWritesTheFinalImageAndScansIt() throws Exception {
		startWithLook(0);
		share(R.string.dialog_gallery);
		File[] files = pictures();
		// Gallery writes exactly one JPEG.
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".jpg"));
		assertFinal(decode(files[0]));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(files[0].getAbsolutePath()));
		assertEquals(text(R.string.save_image), ShadowToast.getTextOfLatestToast());
		// Only the gallery location was shown, and the shown list matches the registered one.
		assertEquals(Arrays.asList("Save to Gallery Clicked"), ChartBoostUtils.shownLocations);
		assertEquals(ChartBoostUtils.registeredLocations, ChartBoostUtils.shownLocations);
	}

	@Test
	public void emailNeedsAnEmailAppAndCarriesProductsAndBothImages() throws Exception {
		LooksData look = startWithLook(0);
		share(R.string.dialog_email);
		AlertDialog noEmail = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.dialogok_noemail_title), shadowOf(noEmail).getTitle().toString());
		assertEquals(text(R.string.dialogok_noemail_message), shadowOf(noEmail).getMessage().toString());
		// With no email app, nothing is started.
		assertNull(shadowOf(activity).getNextStartedActivity());

		addEmailApp();
		share(R.string.dialog_email);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
		// The outer action is SEND_MULTIPLE, while the mailto selector limits the targets to email
		// apps.
		assertEquals("mailto", sent.getSelector().getData().getScheme());
		assertEquals(text(R.string.app_name), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		Spanned body = (Spanned)sent.getCharSequenceExtra(Intent.EXTRA_TEXT);
		String bodyText = body.toString();
		assertTrue(bodyText, bodyText.startsWith(text(R.string.share_email_body_part1) + " " + text(R.string.app_name)));
		URLSpan[] links = body.getSpans(0, body.length(), URLSpan.class);
		int linked = 0;
		for (ProductsData p : products(look)) {
			// A product line is its name, followed by " in " and the shade when the shade is
			// present, e.g. "Gloss in Rose"; otherwise the name alone.
			String line = p.name + (p.shade == null || p.shade.isEmpty() ? "" : " in " + p.shade);
			// Matching with the trailing newline keeps a name from matching the start of a longer
			// line; at must be above 0 because the body opens with the intro text.
			int at = bodyText.indexOf(line + "\n");
			assertTrue(line, at > 0);
			// Unlinked products must carry no span; a linked product needs one span with its URL
			// that covers exactly the line text.
			URLSpan[] span = body.getSpans(at, at + line.length(), URLSpan.class);
			if (p.vendorUrl == null || p.vendorUrl.isEmpty()) {
				assertEquals(line, 0, span.length);
			} else {
				assertEquals(p.vendorUrl, span[0].getURL());
				assertEquals(line, bodyText.substring(body.getSpanStart(span[0]), body.getSpanEnd(span[0])));
				linked++;
			}
		}
		// The total link count equals the linked products, so the body has no stray links.
		assertEquals(linked, links.length);
		ArrayList<Uri> streams = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, streams.size());
		// The original photo comes first and the final image second; a limit of 3 allows for JPEG
		// loss.
		assertTrue("original first", diff(decode(streams.get(0)), activity.mCurrentModel.getOriginalBitmap()) < 3);
		assertFinal(decode(streams.get(1)));

		// With multiple attachments switched off, only the final image is sent, as a single
		// ACTION_SEND stream.
		activity.mImageSharer.setAllowMultipleAttachments(false);
		share(R.string.dialog_email);
		sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertFinal(decode((Uri)sent.getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void otherOpensAChooserWithTheFinalImage() throws Exception {
		startWithLook(0);
		share(R.string.dialog_other);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertFinal(decode((Uri)send.getParcelableExtra(Intent.EXTRA_STREAM)));
	}

	@Test
	public void facebookShowsItsErrorAndIsLeftOutForSamsung() {
		startWithLook(0);
		// In the test environment, the Facebook choice ends in the upload-failure dialog and
		// starts nothing.
		share(R.string.dialog_facebook);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.dialogok_facebook_error_title), shadowOf(error).getTitle().toString());
		assertEquals(text(R.string.facebook_upload_fail), shadowOf(error).getMessage().toString());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// The Samsung store drops Facebook from the list, leaving Gallery, Email, Other and
		// Cancel.
		AppKeys.getShared().appStore = AppKeys.AppStore.Samsung;
		try {
			List<CharSequence> items = share(R.string.dialog_other);
			assertEquals(Arrays.asList(text(R.string.dialog_gallery), text(R.string.dialog_email),
					text(R.string.dialog_other), text(R.string.dialog_cancel)), items);
			// picked by text: the shifted index still gives Other
			assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
		} finally {
			AppKeys.getShared().appStore = AppKeys.AppStore.Google;
		}
	}

	@Test
	public void cancelOnlyTracksAndNoMemorySharesNothing() throws Exception {
		startWithLook(0);
		// The count is taken before the share so the later assertion proves Cancel showed no
		// toast.
		int toasts = ShadowToast.shownToastCount();
		share(R.string.dialog_cancel);
		// The only effect of Cancel is an event that names the chosen option.
		assertEquals("Share Option Selected {option=" + text(R.string.dialog_cancel) + "}", Flurry.events.get(Flurry.events.size() - 1));
		assertEquals(toasts, ShadowToast.shownToastCount());
		// The latest dialog is the share dialog itself, now dismissed.
		assertFalse("no further dialog", ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(0, pictures().length);
		assertTrue(ChartBoostUtils.shownLocations.isEmpty());

		// a photo this size cannot get a final image of its size
		addEmailApp();
		// The real size is saved so it can be restored in finally, because later checks and diff
		// rely on it.
		Bitmap photo = activity.mCurrentModel.getOriginalBitmap();
		int w = photo.getWidth(), h = photo.getHeight();
		// Overwrites the size fields so the activity sees a 40000 by 40000 photo without
		// allocating it; every choice must then report the no-memory toast exactly once.
		setSize(photo, 40000, 40000);
		try {
			for (int choice : new int[] { R.string.dialog_gallery, R.string.dialog_email, R.string.dialog_other }) {
				// Resetting before each choice makes shownToastCount count only that choice's
				// toasts.
				ShadowToast.reset();
				share(choice);
				assertEquals(text(R.string.toast_nomem_message), ShadowToast.getTextOfLatestToast());
				assertEquals(1, ShadowToast.shownToastCount());
			}
		} finally {
			setSize(photo, w, h);
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(0, pictures().length);
	}

	/**
	 * Writes Bitmap's private mWidth and mHeight by reflection, so it depends on those field names
	 * existing in the Bitmap class the tests run against.
	 */
	static void setSize(Bitmap b, int w, int h) throws Exception {
		for (String name : new String[] { "mWidth", "mHeight" }) {
			Field f = Bitmap.class.getDeclaredField(name);
			f.setAccessible(true);
			f.setInt(b, name.equals("mWidth") ? w : h);
		}
	}

	@Test
	public void eachChoiceWritesFreshFilesAfterResetSaves() throws Exception {
		startWithLook(0);
		share(R.string.dialog_gallery);
		share(R.string.dialog_other);
		// Other adds nothing to Pictures, so the only file here is the first gallery save.
		Bitmap first = decode(pictures()[0]);
		tapLook(1);
		share(R.string.dialog_gallery);
		File[] files = pictures();
		assertEquals(2, files.length);
		// File sorts by path name, and the test takes the first name to be the earlier save.
		Arrays.sort(files);
		assertTrue("first file kept", diff(first, decode(files[0])) < 1);
		assertFinal(decode(files[1]));
		assertTrue("second holds the new look", diff(first, decode(files[1])) > 10);
		assertEquals(text(R.string.save_image), ShadowToast.getTextOfLatestToast());
		// Clears earlier started intents so the next one read is this Other share.
		shadowOf(activity).clearNextStartedActivities();
		share(R.string.dialog_other);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertFinal(decode((Uri)send.getParcelableExtra(Intent.EXTRA_STREAM)));
	}
}
