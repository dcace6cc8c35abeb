/*
 * Robolectric tests of face points for a new photo. They cover detection after a gallery pick (the
 * device face detector, then the face-feature server, with fallbacks to the default points of a
 * face box), the adjust view that steps through eyes and lips, saving and reloading a user model,
 * and the teeth mask of an open mouth. A shadow stands in for android.media.FaceDetector and
 * answers with a midpoint set by each test. photo() draws a face whose feature centres the
 * assertions check to within 4 px. The helpers drive the UI as a user would: menu clicks, list
 * choices, activity results and touch drags.
 */
package com.selverel.instantlooks.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.*;
import android.media.FaceDetector;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.selverel.instantlooks.base.data.FacePoints;
import com.selverel.instantlooks.base.data.ModelData.Type;
import com.selverel.instantlooks.base.data.TeethWhiten;
import com.selverel.instantlooks.base.utils.DialogOptions;
import com.selverel.instantlooks.base.utils.MemoryManager;
import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.libs.utils.facedetection.MFServerFaceDetect;
import com.selverel.libs.widget.dotview.DotView;
import com.selverel.math.Vector2D;

import java.io.*;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Face points of a new photo. photo() is a drawn face: eyes at (88,154), (152,154), mouth at (120,234). */
@Config(shadows = FacePointsTest.DeviceFaceDetector.class)
public class FacePointsTest extends AppTestBase {

	/** android.media.FaceDetector finds nothing under Robolectric: this answers as a device would,
	 *  with the eyes' midpoint sMid (null: no face), 64 px apart. */
	@Implements(FaceDetector.class)
	public static class DeviceFaceDetector {
		/**
		 * Read on every findFaces call; null makes the shadow report no face.
		 */
		static PointF sMid;
		@RealObject FaceDetector real;

		@Implementation
		protected int findFaces(Bitmap b, FaceDetector.Face[] faces) {
			if (sMid == null)
				return 0;
			// Face has no public constructor, so one is built by reflection with the real detector
			// as its outer instance, and the fields its getters read are then set.
			faces[0] = ReflectionHelpers.callConstructor(FaceDetector.Face.class, ClassParameter.from(FaceDetector.class, real));
			ReflectionHelpers.setField(faces[0], "mMidPointX", sMid.x);
			ReflectionHelpers.setField(faces[0], "mMidPointY", sMid.y);
			// 64 px, the distance between the drawn eyes' centres (88 and 152).
			ReflectionHelpers.setField(faces[0], "mEyesDist", 64f);
			return 1;
		}
	}

	static Bitmap photo() {
		Bitmap b = Bitmap.createBitmap(360, 480, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(0xFF6080A0);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(0xFFE0B090);
		// Face oval 40..200 by 70..283. The eye ovals below are centred at (88, 154) and (152,
		// 154), and the mouth at (120, 234.5).
		c.drawOval(40, 70, 200, 283, p);
		p.setColor(0xFF302020);
		c.drawOval(72, 147, 104, 161, p);
		c.drawOval(136, 147, 168, 161, p);
		p.setColor(0xFFC04050);
		c.drawOval(94, 224, 146, 245, p);
		return b;
	}

	static void assertNear(Vector2D[] pts, float x, float y) {
		float sx = 0, sy = 0;
		for (Vector2D v : pts) {
			// Each term is divided as it is added, so sx and sy end up as the mean point.
			sx += v.x / pts.length;
			sy += v.y / pts.length;
		}
		assertEquals(x, sx, 4);
		assertEquals(y, sy, 4);
	}

	static void assertPoints(Vector2D[] expected, float scale, Vector2D[] actual) {
		for (int i = 0; i < expected.length; i++) {
			// Only the first expected.length points are compared, each coordinate to within 0.01
			// after scaling.
			assertEquals(expected[i].x * scale, actual[i].x, 0.01);
			assertEquals(expected[i].y * scale, actual[i].y, 0.01);
		}
	}

	View menu(int i) {
		return activity.mMenuMain.getChildAt(i);
	}

	FacePoints points() {
		return activity.mCurrentModel.getFacePoints();
	}

	String text(int viewId) {
		return ((TextView)activity.findViewById(viewId)).getText().toString();
	}

	AlertDialog dialog(int title) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(title), shadowOf(d).getTitle().toString());
		return d;
	}

	/** A dialog button's listener runs from the looper. */
	static void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void chooseOption(String option) {
		// While adjust is shown, a click on menu 0 only closes it, so a second click is needed to
		// open the options dialog.
		if (activity.mAdjustView.isShown())
			menu(0).performClick();
		menu(0).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(option));
	}

	Intent answer(Intent data) {
		// Sends RESULT_OK with data back for the last activity started for a result; the started
		// intent is returned so callers can check its extras.
		Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(started, Activity.RESULT_OK, data);
		return started;
	}

	/** Picks the drawn photo in the gallery; detection starts. */
	void galleryPhoto() {
		var png = new ByteArrayOutputStream();
		photo().compress(Bitmap.CompressFormat.PNG, 100, png);
		Uri uri = Uri.parse("content://media/external/images/media/7");
		// The PNG bytes are served under this content URI, so the gallery copy reads the drawn
		// photo.
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		chooseOption(DialogOptions.gallery());
		answer(new Intent().setData(uri));
	}

	void detected() {
		waitFor(() -> !activity.mFaceDetectView.isShown());
	}

	/** Drags dot k of the adjust view's first curve by (dx, dy) on screen; gives where it lands in the photo. */
	float[] drag(int k, float dx, float dy) {
		DotView dv = activity.findViewById(R.id.adjust_dv_dots);
		// getPoints gives a flat x, y array; s is dot k in content coordinates, mapped onto the
		// screen by the content matrix.
		float[] p = dv.getPoints(0), s = { p[2 * k], p[2 * k + 1] };
		Matrix m = dv.getContentMatrix(), inv = new Matrix();
		m.mapPoints(s);
		float[] to = { s[0] + dx, s[1] + dy };
		for (int a : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			dv.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, a == 0 ? s[0] : to[0], a == 0 ? s[1] : to[1], 0));
		m.invert(inv);
		// The inverse matrix maps the screen target back into photo coordinates.
		inv.mapPoints(to);
		return to;
	}

	/** The adjust view shows the step's label and, as its first curve, these points. */
	void assertStep(int label, Vector2D[] pts) {
		assertEquals(activity.getString(label), text(R.id.adjust_tv_label));
		assertPoints(pts, 1, Vector2D.toVector2Ds(((DotView)activity.findViewById(R.id.adjust_dv_dots)).getPoints(0)));
	}

	/** Runs the data package's server task on the photo; its answer. */
	int[] serverTask() {
		// got[0] starts as this instead of null, because null is a valid answer when the server
		// fails.
		Object[] got = { this };
		var task = new com.selverel.instantlooks.base.data.MFServerFaceDetect();
		task.setDelegate((t, pts) -> got[0] = pts);
		task.execute(photo());
		waitFor(() -> got[0] != this);
		return (int[])got[0];
	}

	@Test
	public void detectsFacePointsOnNewPhoto() {
		startApp();
		// the device's face box is 10 px off; the face-feature server finds the drawn features
		DeviceFaceDetector.sMid = new PointF(130, 154);
		galleryPhoto();
		// Right after the pick, the detection view and the loading indicator are both shown.
		assertTrue(activity.mFaceDetectView.isShown() && activity.mLoadingView.isLoading());
		assertEquals(activity.getString(R.string.loading_detect), text(R.id.loading_text));
		detected();
		assertFalse(activity.mLoadingView.isLoading());
		assertNear(points().getLeftEye(), 88, 154);
		assertNear(points().getRightEye(), 152, 154);
		assertNear(points().getOuterLip(), 120, 234);
		// Declining to save as a model goes straight to adjusting, starting with the left eye.
		press(dialog(R.string.dialog_savephoto_title), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.mAdjustView.isShown());
		assertStep(R.string.adjust_left_eye, points().getLeftEye());
	}

	@Test
	public void detectionFallsBackToFaceBox() {
		startApp();
		// no face found: default points of a centred 3:4 box, 70% of the photo's width
		DeviceFaceDetector.sMid = null;
		galleryPhoto();
		detected();
		// 70% of 360 is 252 wide, and 3:4 makes it 336 tall; centring gives left 54 and top 72.
		// The left eye then lies near (129.6, 204.7).
		assertNear(points().getLeftEye(), 54 + 0.3f * 252, 72 + 0.395f * 336);
		// a face found but the server failing: default points of the device's face box
		DeviceFaceDetector.sMid = new PointF(130, 154);
		server.failing = true;
		galleryPhoto();
		detected();
		// Midpoint (130, 154) with eye distance 64 gives a 160 wide box at left 50, so the default
		// left eye lies at 50 + 0.3 * 160 = 98, at the midpoint's height.
		assertNear(points().getLeftEye(), 98, 154);
		// Back during detection stops it with the centred box's points; the late answer is dropped
		server.failing = false;
		galleryPhoto();
		// The detector task is read before Back, so the test can wait for it to finish and then
		// check that its answer changed nothing.
		AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(activity.mFaceDetectView, "mDetector");
		activity.onBackPressed();
		assertFalse(activity.mFaceDetectView.isShown() || activity.mLoadingView.isLoading());
		waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
		assertNear(points().getLeftEye(), 54 + 0.3f * 252, 72 + 0.395f * 336);
		assertTrue(activity.mAdjustView.isShown());
	}

	@Test
	public void serverFindsFeaturesInCropAndScale() {
		// The photo is scaled 2x to 720 x 960 with the crop rectangle in those pixels;
		// scalePoints(0.5) brings the result back to photo coordinates.
		MFServerFaceDetect det = new MFServerFaceDetect(new Rect(36, 54, 484, 652));
		FacePoints fp = det.detect(Bitmap.createScaledBitmap(photo(), 720, 960, true));
		fp.scalePoints(0.5f);
		assertNear(fp.getLeftEye(), 88, 154);
		assertNear(fp.getOuterLip(), 120, 234);
		assertFalse(fp.getIsMouthOpen());
		int[] ints = serverTask();
		// 40 ints are 20 x, y points; points 2 and 4 average to the left eye.
		assertEquals(40, ints.length);
		assertNear(Vector2D.toVector2Ds(new float[] { ints[4], ints[5], ints[8], ints[9] }), 88, 154);
		// the mouth is open when the inner lip's top and bottom are apart
		ints[35] -= 6;
		ints[39] += 6;
		fp = det.getFacePoints(ints);
		assertTrue(fp.getIsMouthOpen());
		assertEquals(ints[35], fp.getInnerLip()[1].y, 0.01);
		// without an inner lip the mouth counts as shut, its inner lip on the corners' line
		fp = det.getFacePoints(Arrays.copyOf(ints, 32));
		assertFalse(fp.getIsMouthOpen());
		assertEquals(fp.getOuterLip()[0].y, fp.getInnerLip()[0].y, 0.01);
		// With the server failing, both the direct call and the task answer null.
		server.failing = true;
		assertNull(det.detect(photo()));
		assertNull(serverTask());
	}

	@Test
	public void adjustWalksThroughFeatures() {
		startApp();
		FacePoints fp = points();
		View back = activity.findViewById(R.id.adjust_btn_back), next = activity.findViewById(R.id.adjust_btn_next);
		menu(1).performClick();
		assertTrue(activity.mAdjustView.isShown() && menu(1).isSelected());
		assertStep(R.string.adjust_left_eye, fp.getLeftEye());
		assertEquals(View.GONE, back.getVisibility());
		// A drag only moves the dot; fp keeps its value until Next is pressed.
		float x = fp.getLeftEye()[0].x, to[] = drag(0, 12, -9);
		assertEquals(x, fp.getLeftEye()[0].x, 0);
		next.performClick();
		assertEquals(to[0], fp.getLeftEye()[0].x, 0.01);
		assertStep(R.string.adjust_right_eye, fp.getRightEye());
		assertEquals(View.VISIBLE, back.getVisibility());
		back.performClick();
		assertStep(R.string.adjust_left_eye, fp.getLeftEye());
		next.performClick();
		next.performClick();
		assertStep(R.string.adjust_outer_lip, fp.getOuterLip());
		next.performClick();
		// Yes to the adjust dialog marks the mouth open, which adds the inner-lip step.
		press(dialog(R.string.adjust_dialog_title), AlertDialog.BUTTON_POSITIVE);
		assertTrue(fp.getIsMouthOpen());
		assertStep(R.string.adjust_inner_lip, fp.getInnerLip());
		next.performClick();
		assertFalse(activity.mAdjustView.isShown() || menu(1).isSelected());
		// After the last step the points reach the native side, and its first value is the dragged
		// x.
		assertEquals(to[0], JNIHelper.getShared().getFacePoints()[0], 0.01);
	}

	@Test
	public void menuButtonsCloseAdjust() {
		startApp();
		// Each menu button closes adjust, the adjust button itself included.
		for (int i : new int[] { 1, 0, 2, 3 }) {
			menu(1).performClick();
			assertTrue(activity.mAdjustView.isShown());
			menu(i).performClick();
			assertFalse(activity.mAdjustView.isShown() || menu(1).isSelected());
		}
		// No dialog appeared, so menu 0 only closed adjust and did not open the options.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(View.INVISIBLE, activity.mBeforeView.getVisibility());
	}

	/** A new photo detected, then "save as model?" answered yes. */
	void newUserModel() {
		startApp();
		// A midpoint at the centre between the drawn eyes.
		DeviceFaceDetector.sMid = new PointF(120, 154);
		galleryPhoto();
		detected();
		press(dialog(R.string.dialog_savephoto_title), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Type.USER, activity.mCurrentModel.getModelType());
	}

	@Test
	public void savesAndReloadsUserModel() throws Exception {
		newUserModel();
		// Dot 1 is dragged up 12 px; the menu click that follows ends adjusting, which saves the
		// model.
		float[] to = drag(1, 0, -12);
		menu(1).performClick();
		Vector2D[] saved = points().getAllFacePoints();
		assertEquals(to[1], saved[1].y, 0.01);
		File dir = NewPhotoManager.getSaveDirectory(), png = new File(dir, "model0.png");
		// One pixel at the left eye is compared to check that the saved PNG is the drawn photo.
		assertEquals(photo().getPixel(88, 154), BitmapFactory.decodeStream(new FileInputStream(png)).getPixel(88, 154));
		chooseOption(DialogOptions.myPhoto());
		// The My Photo picker is started with the save directory as its input directory.
		assertEquals(dir.getPath(), answer(new Intent().putExtra("selected_file", png.getPath())).getStringExtra("input_directory"));
		assertEquals(Type.USER, activity.mCurrentModel.getModelType());
		assertPoints(saved, 1, points().getAllFacePoints());
	}

	@Test
	public void userModelResaveFailureAndScale() {
		newUserModel();
		// the photo is fitted once, when the first adjustment finishes
		Matrix zoomed = new Matrix();
		zoomed.setScale(3, 3);
		activity.mGLView.setInnerMatrix(zoomed);
		menu(1).performClick();
		// After the first adjustment, the view's matrix is reset to the fit of the 360 x 480
		// photo.
		assertEquals(activity.mGLView.getZoomMatrix(new RectF(0, 0, 360, 480)), activity.mGLView.getCurrentMatrix());
		activity.mGLView.setInnerMatrix(zoomed);
		// saved again: only the .dat is written
		File dir = NewPhotoManager.getSaveDirectory(), png = new File(dir, "model0.png"), dat = new File(dir, "model0.dat");
		// Both files are back-dated, so a rewrite shows up as a newer modification time.
		png.setLastModified(1000000);
		dat.setLastModified(1000000);
		menu(1).performClick();
		menu(1).performClick();
		// On the second adjustment the zoom is kept.
		assertEquals(zoomed, activity.mGLView.getCurrentMatrix());
		assertEquals(1000000, png.lastModified());
		assertTrue(dat.lastModified() > 1000000);
		// after low memory My Photo decodes it smaller: the points are scaled, and saved unscaled
		Vector2D[] saved = points().getAllFacePoints();
		// Called twice; after that, My Photo decodes the photo narrower than 360 (s < 1).
		MemoryManager.reduceForLowMemory();
		MemoryManager.reduceForLowMemory();
		chooseOption(DialogOptions.myPhoto());
		answer(new Intent().putExtra("selected_file", png.getPath()));
		// s is the decoded width over 360; the loaded points are the saved ones multiplied by s.
		float s = activity.mCurrentModel.getOriginalBitmap().getWidth() / 360f;
		assertTrue(s < 1);
		assertPoints(saved, s, points().getAllFacePoints());
		menu(1).performClick();
		menu(1).performClick();
		FacePoints reread = new FacePoints();
		// Read back from the file, the points are unscaled, so the save undid the scale.
		assertTrue(reread.loadUserModel(png.getPath()));
		assertPoints(saved, 1, reread.getAllFacePoints());
		// a save that fails (its photo is gone) leaves neither file
		png.delete();
		menu(1).performClick();
		menu(1).performClick();
		assertFalse(png.exists() || dat.exists());
	}

	@Test
	public void teethMaskOfOpenMouth() {
		FacePoints fp = new FacePoints();
		fp.setFacePoints(Vector2D.toVector2Ds(new float[] { 100, 200, 120, 190, 140, 200, 120, 212 }), 21, 4);
		TeethWhiten tw = new TeethWhiten();
		// No mask yet: the mouth is shut and no update has been requested.
		assertNull(tw.getTeethMask(fp));
		fp.setIsMouthOpen(true);
		assertNull(tw.getTeethMask(fp));
		tw.requestMaskUpdate();
		Bitmap mask = tw.getTeethMask(fp);
		assertEquals(40, mask.getWidth());
		// The mask spans the lip corners and the top to bottom points: 140 - 100 = 40 wide, 212 -
		// 190 = 22 tall.
		assertEquals(22, mask.getHeight());
		assertEquals(255, Color.alpha(mask.getPixel(20, 11)));
		assertEquals(0, Color.alpha(mask.getPixel(1, 1)));
		// shut: the old mask stays; rebuilt when asked
		fp.setIsMouthOpen(false);
		tw.requestMaskUpdate();
		// With the mouth shut, the request keeps the old bitmap, as the same object.
		assertSame(mask, tw.getTeethMask(fp));
		fp.setIsMouthOpen(true);
		fp.setFacePoints(Vector2D.toVector2Ds(new float[] { 90, 200, 120, 180, 150, 200, 120, 220 }), 21, 4);
		tw.requestMaskUpdate();
		// The wider lips give 150 - 90 = 60 px.
		assertEquals(60, tw.getTeethMask(fp).getWidth());
	}
}
