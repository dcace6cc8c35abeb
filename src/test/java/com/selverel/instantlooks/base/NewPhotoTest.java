/*
 * Robolectric tests of the Photo menu. Each option is chosen from the option dialog, the intent it
 * starts is answered as the other app would answer, and the model type, bitmap, face points and
 * dialogs are checked. choose() returns the IntentForResult the shadow activity recorded, answer()
 * feeds a result back, and dialogAfter() detects a newly opened dialog. Fixture photos are
 * generated patterns compressed in memory and served through registered content URIs, camera
 * output files or the save directory. Error paths cover undecodable data, truncated point files,
 * lost connectivity, cancels, and a result delivered to a recreated activity before it is ready.
 */
package com.selverel.instantlooks.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.GridView;

import com.selverel.activity.PhotoPickerActivity;
import com.selverel.instantlooks.base.data.ModelData.Type;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.math.Vector2D;
import com.selverel.utils.AppKeys;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

/** Every source of the Photo menu, its error paths and the restore of a pending result. */
public class NewPhotoTest extends AppTestBase {

	/** Taps Photo (closing the adjust view first, as a user would) and returns the option dialog. */
	AlertDialog photoMenu() {
		// Menu taps while a look is loading only toast, so loading must be over first.
		waitFor(() -> !activity.mLoadingView.isLoading());
		// When the adjust view is open, one extra tap on the same item is made so the next tap
		// opens the option dialog.
		if (activity.mAdjustView.isShown()) {
			activity.mMenuMain.getChildAt(0).performClick();
		}
		activity.mMenuMain.getChildAt(0).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The title check makes sure the latest dialog is the Photo menu, not one left over from
		// an earlier step.
		assertEquals(activity.getString(R.string.dialog_new_photo_title), shadowOf(d).getTitle());
		return d;
	}

	List<String> options() {
		AlertDialog d = photoMenu();
		// The dialog is closed before its items are read, so nothing stays open for the next step.
		d.dismiss();
		List<String> items = new ArrayList<String>();
		for (CharSequence s : shadowOf(d).getItems()) {
			items.add(s.toString());
		}
		return items;
	}

	/** Chooses the option with that text; returns what it started (or null). */
	IntentForResult choose(int optionId) {
		AlertDialog d = photoMenu();
		// The position is looked up by text because the list changes: the My photo option appears
		// only when saved models exist, and the facebook option can be absent.
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(activity.getString(optionId)));
		// Null when choosing the option started no activity, for example when no camera app
		// resolves.
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	void answer(IntentForResult started, int resultCode, Intent data) {
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		// The condition is always true, so this is a single waitFor call made after each result,
		// before the assertions that follow.
		waitFor(() -> true);
	}

	/** The message of a dialog that r opened, or null when it opened none. */
	String dialogAfter(Runnable r) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		r.run();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null both when no new dialog appeared (the latest is still the same object) and
		// when the new dialog has no message.
		return d == before || shadowOf(d).getMessage() == null ? null : shadowOf(d).getMessage().toString();
	}

	static Bitmap decode(InputStream in) throws Exception {
		try (InputStream s = in) {
			return BitmapFactory.decodeStream(s);
		}
	}

	static Bitmap pattern(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Red grows with x and green with y, and blue alternates between 0 and 200 in
				// 8-pixel squares. For example, pixel (8, 0) gives 1 % 2 = 1, so blue is 200.
				b.setPixel(x, y, Color.rgb(x * 255 / w, y * 255 / h, (x / 8 + y / 8) % 2 * 200));
			}
		}
		return b;
	}

	static byte[] compress(Bitmap b, Bitmap.CompressFormat f) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 95 only affects JPEG; PNG output is lossless, so a decoded PNG matches the
		// source bitmap pixel for pixel.
		b.compress(f, 95, out);
		return out.toByteArray();
	}

	Uri content(byte[] bytes) {
		// The URI path is the byte count, so payloads of different lengths get separate
		// registrations.
		Uri uri = Uri.parse("content://media/external/images/media/" + bytes.length);
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
		return uri;
	}

	/** A new photo is shown, went to face detection and its points came back (the adjust view opens). */
	void assertDetected(Bitmap expected) {
		// Type NONE marks a new photo that is not a saved or bundled model. The adjust view
		// opening shows that detected points came back.
		assertEquals(Type.NONE, activity.mCurrentModel.getModelType());
		assertTrue(expected.sameAs(activity.mCurrentModel.getOriginalBitmap()));
		assertTrue(activity.mGLView.isImageSet());
		waitFor(() -> activity.mAdjustView.isShown());
		assertEquals(activity.getString(R.string.dialog_savephoto_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The model's face points are the .dat's, times scale. */
	void assertPoints(InputStream dat, float scale) throws Exception {
		// The .dat file is read as big-endian float x,y pairs in the order of getAllFacePoints;
		// anything after the last point is not read.
		try (DataInputStream in = new DataInputStream(dat)) {
			for (Vector2D v : activity.mCurrentModel.getFacePoints().getAllFacePoints()) {
				assertEquals(in.readFloat() * scale, v.x, 0.01);
				assertEquals(in.readFloat() * scale, v.y, 0.01);
			}
		}
	}

	void setCameraApp() {
		// Registers a resolver for the capture intent so the app finds a camera to start; the
		// package and class names exist only here.
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "camera.app";
		ri.activityInfo.name = "camera.app.Take";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), ri);
	}

	/** Takes the photo as the camera app would: writes it to the capture intent's EXTRA_OUTPUT file. */
	static File shoot(IntentForResult started, byte[] bytes) throws Exception {
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
		// The camera output file path comes from the EXTRA_OUTPUT Uri the app put on the capture
		// intent.
		File f = new File(((Uri)started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
		return f;
	}

	void goOffline() {
		// A null active network makes the app see no connection.
		shadowOf((ConnectivityManager)activity.getSystemService(Activity.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Starts the picker that `started` asks for, as Android would. */
	static PhotoPickerActivity picker(IntentForResult started) {
		assertEquals(PhotoPickerActivity.class.getName(), started.intent.getComponent().getClassName());
		// Builds the picker with the same intent, so it reads the same extras the app set.
		return Robolectric.buildActivity(PhotoPickerActivity.class, started.intent).setup().get();
	}

	static GridView grid(PhotoPickerActivity p) {
		return (GridView)p.findViewById(R.id.mpa_sbv_page);
	}

	static void tap(PhotoPickerActivity p, int i) {
		GridView g = grid(p);
		// Clicks item i with a freshly made item view, using i as both position and id.
		g.performItemClick(g.getAdapter().getView(i, null, g), i, i);
	}

	static Intent pick(PhotoPickerActivity p, int i) {
		tap(p, i);
		// A pick must finish the picker with RESULT_OK. Its result intent is what gets handed back
		// to the app.
		assertTrue(p.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		return shadowOf(p).getResultIntent();
	}

	@Test
	public void modelPickerLoadsTheModelWithItsPoints() throws Exception {
		startApp();
		IntentForResult started = choose(R.string.dialog_model);
		PhotoPickerActivity p = picker(started);
		// The model picker lists two entries and has no delete button.
		assertEquals(2, grid(p).getAdapter().getCount());
		assertFalse(p.findViewById(R.id.mpa_btn_delete).isShown());
		Intent result = pick(p, 1);
		// Index 1 selects model4; the picker returns it as an asset URI string.
		String file = "asset://libs/Models/model4.jpg";
		assertEquals(file, result.getStringExtra("selected_file"));
		answer(started, Activity.RESULT_OK, result);
		assertEquals(Type.SELVEREL, activity.mCurrentModel.getModelType());
		assertEquals(file, activity.mCurrentModel.getBitmapPath());
		Bitmap shown = activity.mCurrentModel.getOriginalBitmap();
		assertTrue(decode(activity.getAssets().open("libs/Models/model4.jpg")).sameAs(shown));
		// Bundled model points are scaled by the shown width over 480; a width of 960 gives a
		// factor of 2.
		assertPoints(activity.getAssets().open("libs/Models/model4.dat"), shown.getWidth() / 480f);
		// Points come with the model, so no face detection view opens.
		assertFalse(activity.mFaceDetectView.isShown());
	}

	@Test
	public void myPhotoListsDeletesAndLoadsSavedModelsWithScaledPoints() throws Exception {
		startApp();
		// With no saved files, the My photo option is not offered.
		assertFalse(options().contains(activity.getString(R.string.dialog_myphoto)));
		File dir = NewPhotoManager.getSaveDirectory();
		byte[] png = compress(pattern(1200, 900), Bitmap.CompressFormat.PNG);
		// Writes two saved models with different images and point files: 56 floats of 100 + 13i +
		// n, then a boolean. n makes the two .dat files differ.
		for (int n = 0; n < 2; n++) {
			Files.write(new File(dir, "model" + n + ".png").toPath(), png);
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "model" + n + ".dat")))) {
				for (int i = 0; i < 56; i++) {
					out.writeFloat(100 + i * 13 + n);
				}
				out.writeBoolean(false);
			}
		}
		assertEquals(activity.getString(R.string.dialog_myphoto), options().get(0));
		IntentForResult started = choose(R.string.dialog_myphoto);
		PhotoPickerActivity p = picker(started);
		assertEquals(2, grid(p).getAdapter().getCount());
		// In delete mode, a tap removes both files of that entry and the picker stays open.
		p.findViewById(R.id.mpa_btn_delete).performClick();
		tap(p, 0);
		assertFalse(p.isFinishing());
		assertFalse(new File(dir, "model0.png").exists() || new File(dir, "model0.dat").exists());
		assertEquals(1, grid(p).getAdapter().getCount());
		// Delete mode is toggled off again, so the next tap picks the remaining entry.
		p.findViewById(R.id.mpa_btn_delete).performClick();
		answer(started, Activity.RESULT_OK, pick(p, 0));
		assertEquals(Type.USER, activity.mCurrentModel.getModelType());
		assertEquals(new File(dir, "model1.png").getPath(), activity.mCurrentModel.getBitmapPath());
		int w = activity.mCurrentModel.getOriginalBitmap().getWidth();
		// The 1200-pixel image is loaded narrower, and its points are scaled by the same ratio; a
		// width of 600 gives 0.5.
		assertTrue(w < 1200);
		assertPoints(new FileInputStream(new File(dir, "model1.dat")), w / 1200f);
	}

	@Test
	public void aPhotoThatCannotBeSetOrAUserModelWithoutItsPointsLoadsOnlyTheDefaultModel() throws Exception {
		startApp();
		// no working copy can be made of a photo this size
		Bitmap huge = pattern(30, 40);
		// The bitmap passed in is given a size of 40000×40000 through ShareTest.setSize.
		ShareTest.setSize(huge, 40000, 40000);
		activity.onBitmapSelected(activity.mNewPhotoManager, huge, "/sdcard/huge.jpg", Type.NONE);
		waitFor(() -> true);
		// The app falls back to the bundled model3 and opens no face detection.
		assertEquals("asset://libs/Models/model3.jpg", activity.mCurrentModel.getBitmapPath());
		assertFalse(activity.mFaceDetectView.isShown());
		// a saved photo whose points file is cut short
		File dir = NewPhotoManager.getSaveDirectory();
		Files.write(new File(dir, "model0.png").toPath(), compress(pattern(1200, 900), Bitmap.CompressFormat.PNG));
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "model0.dat")))) {
			// A single float is far fewer than the points the loader reads.
			out.writeFloat(100);
		}
		IntentForResult started = choose(R.string.dialog_myphoto);
		answer(started, Activity.RESULT_OK, pick(picker(started), 0));
		// The truncated points file makes the app load the bundled default, with its scale set to
		// width over 480.
		assertEquals(Type.SELVEREL, activity.mCurrentModel.getModelType());
		Bitmap shown = activity.mCurrentModel.getOriginalBitmap();
		assertEquals(shown.getWidth() / 480f, activity.mCurrentModel.getScale(), 0.0001);
		assertPoints(activity.getAssets().open("libs/Models/model3.dat"), shown.getWidth() / 480f);
	}

	@Test
	public void galleryPhotoIsCopiedDecodedAndDetected() throws Exception {
		startApp();
		IntentForResult started = choose(R.string.dialog_gallery);
		assertEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
		assertEquals("image/*", started.intent.getType());
		Bitmap photo = pattern(300, 400);
		// The gallery result is a content URI serving the PNG bytes, so the detected bitmap must
		// equal the pattern exactly.
		answer(started, Activity.RESULT_OK, new Intent().setData(content(compress(photo, Bitmap.CompressFormat.PNG))));
		assertDetected(photo);
	}

	@Test
	public void cameraPhotoIsDecodedAndAFailedOneShowsTheCameraDialog() throws Exception {
		startApp();
		// no camera app: nothing starts
		assertNull(choose(R.string.dialog_camera));
		assertFalse(activity.mNewPhotoManager.isGettingPhoto());
		setCameraApp();
		IntentForResult started = choose(R.string.dialog_camera);
		File f = shoot(started, compress(pattern(240, 320), Bitmap.CompressFormat.JPEG));
		answer(started, Activity.RESULT_OK, null);
		// JPEG is lossy, so the expected bitmap is decoded from the written file rather than taken
		// from the pattern.
		assertDetected(decode(new FileInputStream(f)));
		Object shown = activity.mCurrentModel;
		IntentForResult again = choose(R.string.dialog_camera);
		// Bytes that are not an image make the capture fail: the camera-fail dialog opens and the
		// model stays the same object.
		shoot(again, "no picture".getBytes());
		assertEquals(activity.getString(R.string.dialogok_camera_fail_message),
				dialogAfter(() -> answer(again, Activity.RESULT_OK, null)));
		assertSame(shown, activity.mCurrentModel);
	}

	@Test
	public void facebookPhotoIsDownloadedOfflineStartsNothingSamsungHasNoFacebook() throws Exception {
		startApp();
		IntentForResult started = choose(R.string.dialog_facebook);
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		assertEquals("http://photos.example/", started.intent.getDataString());
		// The returned URL ends in model4.jpg, and the detected photo must equal that asset.
		answer(started, Activity.RESULT_OK, new Intent().setData(Uri.parse("http://photos.example/model4.jpg")));
		assertDetected(decode(activity.getAssets().open("libs/Models/model4.jpg")));
		goOffline();
		assertEquals(activity.getString(R.string.dialogok_nointernet_message),
				dialogAfter(() -> assertNull(choose(R.string.dialog_facebook))));
		// The store setting is shared state, so finally restores Google for the tests that follow.
		AppKeys.getShared().appStore = AppKeys.AppStore.Samsung;
		try {
			assertFalse(options().contains(activity.getString(R.string.dialog_facebook)));
		} finally {
			AppKeys.getShared().appStore = AppKeys.AppStore.Google;
		}
	}

	@Test
	public void cancelsAndBadResultsKeepThePhotoOrLoadTheDefault() throws Exception {
		startApp();
		Object shown = activity.mCurrentModel;
		String badPhoto = activity.getString(R.string.dialogok_bad_photo_message);
		IntentForResult model = choose(R.string.dialog_model);
		PhotoPickerActivity p = picker(model);
		p.findViewById(R.id.mpa_btn_close).performClick();
		assertTrue(p.isFinishing());
		// A closed picker's result opens no dialog and leaves the model as it was.
		assertNull(dialogAfter(() -> answer(model, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent())));
		assertSame(shown, activity.mCurrentModel);
		// not an image: bad photo, and a handled report reaches ACRA
		List<CrashReportData> reports = new CopyOnWriteArrayList<CrashReportData>();
		// Collects every report sent, so the test can wait for the handled one.
		ACRA.getErrorReporter().addReportSender(reports::add);
		IntentForResult gallery = choose(R.string.dialog_gallery);
		Uri junk = content("not an image".getBytes());
		assertEquals(badPhoto, dialogAfter(() -> answer(gallery, Activity.RESULT_OK, new Intent().setData(junk))));
		waitFor(() -> !reports.isEmpty());
		// The handled report's stack trace must begin with the IOException and its message.
		assertTrue(reports.get(0).get(ReportField.STACK_TRACE).startsWith("java.io.IOException: not an image"));
		// After the report, the handled custom data is no longer set.
		assertNull(ACRA.getErrorReporter().getCustomData("handled"));
		// no file name
		IntentForResult fb = choose(R.string.dialog_facebook);
		// A result with no data URI counts as a bad photo.
		assertEquals(badPhoto, dialogAfter(() -> answer(fb, Activity.RESULT_OK, new Intent())));
		// a photo URL and the connection is gone
		IntentForResult fb2 = choose(R.string.dialog_facebook);
		// The connection drops after the option was chosen but before the URL result arrives.
		goOffline();
		assertEquals(activity.getString(R.string.dialogok_needinternet_photo_message), dialogAfter(() ->
				answer(fb2, Activity.RESULT_OK, new Intent().setData(Uri.parse("http://photos.example/model4.jpg")))));
		assertSame(shown, activity.mCurrentModel);
		// nothing shown: a cancelled pick loads the default model
		activity.resetForNewPhoto();
		IntentForResult g2 = choose(R.string.dialog_gallery);
		answer(g2, Activity.RESULT_CANCELED, null);
		assertEquals("asset://libs/Models/model3.jpg", activity.mCurrentModel.getBitmapPath());
		assertTrue(activity.mGLView.isImageSet());
	}

	@Test
	public void resultBeforeInitIsStoredAndReplayedAfterRecreation() throws Exception {
		startApp();
		setCameraApp();
		IntentForResult started = choose(R.string.dialog_camera);
		Bundle state = new Bundle();
		// The activity is torn down with its state saved while the camera request is still
		// pending.
		controller.pause().stop().saveInstanceState(state).destroy();
		// The photo file is written only after the first activity is gone, as a camera would while
		// the app is in the background.
		File f = shoot(started, compress(pattern(240, 320), Bitmap.CompressFormat.JPEG));
		controller = Robolectric.buildActivity(InstantLooksActivity.class).setup(state);
		activity = controller.get();
		// The recreated activity is not ready yet and shows the loading logo asset.
		assertFalse(activity.mActivityReady);
		Bitmap logo = ((BitmapDrawable)activity.mLogoView.getDrawable()).getBitmap();
		assertTrue(BitmapUtils.decode("asset://libs/Others/loading.png", Bitmap.Config.ARGB_8888, false, -1).sameAs(logo));
		// The result arrives before the activity is ready. Once ready it must be replayed, ending
		// with the same detected photo as a normal capture.
		shadowOf(activity).callOnActivityResult(started.requestCode, Activity.RESULT_OK, null);
		waitFor(() -> activity.mActivityReady);
		assertDetected(decode(new FileInputStream(f)));
	}
}
