/*
 * Runs face detection for one photo at a time. detect() shows the photo and starts a
 * MainFaceDetector, and either the detector's callback or cancel() ends in finish(), which copies
 * the points into the target, hides the view and calls the delegate. mDetector marks a running
 * detection, and it is cleared before finish() so that only one of the two paths finishes.
 */
package com.selverel.instantlooks.base.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.selverel.instantlooks.base.R;
import com.selverel.instantlooks.base.data.FacePoints;
import com.selverel.instantlooks.base.drawable.CropDrawable;
import com.selverel.libs.utils.facedetection.MFServerFaceDetect;
import com.selverel.libs.utils.facedetection.MainFaceDetector;
import com.selverel.libs.widget.BitmapView;
import com.selverel.math.MFRect;

/**
 * Shows the photo under a title while MainFaceDetector finds its face points, then copies them
 * into the target and tells the delegate. Hidden when idle.
 */
public class FaceDetectView extends FrameLayout implements MainFaceDetector.Delegate {

	public interface Delegate {
		void onFaceDetectionStarted(FaceDetectView caller);
		void onFacePointsDetected(FaceDetectView caller);
	}

	Delegate mDelegate;
	BitmapView mPhotoView;
	MainFaceDetector mDetector;
	Bitmap mBitmap;
	FacePoints mTarget;

	public FaceDetectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.layout_face_detect, this);
		((TextView) findViewById(R.id.vm_tv_facedetect_title)).setText(R.string.face_detect_title);
		mPhotoView = (BitmapView) findViewById(R.id.vm_bv_facedetect_photo);
		setVisibility(View.INVISIBLE);
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	/**
	 * Shows bmp and starts the detection (in the background); the points go into target.
	 */
	public void detect(Bitmap bmp, FacePoints target) {
		// The bitmap and target are kept for cancel() and finish(), which need them after this
		// call returns.
		mBitmap = bmp;
		mTarget = target;
		mPhotoView.setDrawable(new CropDrawable(bmp));
		setVisibility(View.VISIBLE);
		mPhotoView.fitContents();
		mDetector = new MainFaceDetector(this, true);
		// The delegate hears of the start before execute() begins the work.
		if (mDelegate != null)
			mDelegate.onFaceDetectionStarted(this);
		mDetector.execute(bmp);
	}

	/**
	 * Stops a running detection and finishes at once with the default points of a centred face
	 * box (3:4, 70% of the photo). False if no detection was running.
	 */
	public boolean cancel() {
		if (mDetector == null)
			return false;
		mDetector.cancel(true);
		mDetector = null;
		// Example: a 1000x800 photo first gives 700x933, which is too tall, so the box becomes
		// 420x560 placed at (290, 120).
		int w = mBitmap.getWidth(), h = mBitmap.getHeight();
		float fw = w * 0.7f, fh = fw * 4 / 3;
		if (fh >= h - 3) {
			fh = h * 0.7f;
			fw = fh * 3 / 4;
		}
		finish(MFServerFaceDetect.detectFacePointsOffline(new MFRect((w - fw) / 2, (h - fh) / 2, fw, fh)));
		return true;
	}

	@Override
	public void onFacePointsDetected(MainFaceDetector detector, FacePoints fp) {
		// a cancelled detector reports null after cancel() has already finished
		if (detector == mDetector) {
			// A detector that an earlier detect() call started, and that a later call has
			// replaced, is ignored as well.
			mDetector = null;
			finish(fp);
		}
	}

	/**
	 * Copies the points, the iris of each eye (chosen by the boolean) and the mouth state into the
	 * target before hiding, so the delegate reads a complete target.
	 */
	void finish(FacePoints fp) {
		mTarget.setFacePoints(fp.getAllFacePoints(), 0, FacePoints.NUM_POINTS);
		mTarget.setIris(fp.getIrisCenter(true), fp.getIrisRadius(true), true);
		mTarget.setIris(fp.getIrisCenter(false), fp.getIrisRadius(false), false);
		mTarget.setIsMouthOpen(fp.getIsMouthOpen());
		setVisibility(View.INVISIBLE);
		if (mDelegate != null)
			mDelegate.onFacePointsDetected(this);
	}
}
