package com.selverel.libs.utils.facedetection;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import com.selverel.instantlooks.base.data.FacePoints;
import com.selverel.math.MFRect;
import com.selverel.utils.FaceDetectorUtils;

/**
 * Finds a face box, then refines it with MFServerFaceDetect on a padded crop. If no face box is
 * found, it returns null unless alwaysGiveResult is set.
 */
public class MainFaceDetector extends AsyncTask<Bitmap, Void, FacePoints> {

	private static final String TAG = "MainFaceDetector";

	Delegate delegate;
	boolean alwaysGiveResult = false;
	
	public static interface Delegate {
		void onFacePointsDetected(MainFaceDetector detector, FacePoints fp);
	}

	public MainFaceDetector(Delegate del, boolean giveResult) {
		delegate = del;
		alwaysGiveResult= giveResult;
	}

	public void setAlwaysGiveResult(boolean yes) {
		alwaysGiveResult = yes;
	}
	
	public MainFaceDetector(Delegate del) {
		this(del, false);
	}

	@Override
	protected FacePoints doInBackground(Bitmap... params) {
		Bitmap bmp = params[0];
		MFRect fb = FaceDetectorUtils.findFaceBox(bmp);
		FacePoints fps = null;
		
		if (fb == null) {
			if (alwaysGiveResult) {
				//Create a fake face box in the center of the image
				fb = new MFRect(0, 0, bmp.getWidth()*7f/10f, 1);
				fb.height = fb.width*4/3;
				
				//If the box is too tall for the image, fit it to the height instead
				if (fb.height >= bmp.getHeight()-3) {
					// Still 3:4, but 70% of the height.
					fb.height = bmp.getHeight()*7f/10f;
					fb.width = fb.height*3/4;
				}
				
				//Center the box on the image
				fb.x = (bmp.getWidth()-fb.width)/2;
				fb.y = (bmp.getHeight()-fb.height)/2;
				
				//Run the basic facepoints detection on the image
				fps = MFServerFaceDetect.detectFacePointsOffline(fb);
			}
		} else {
			//Create the rect of the found face
			Rect r = new Rect();
			fb.convertTo(r); //Convert to a crop image
			// Negative insets grow the box by 20% of its size on each side, so the crop keeps
			// margin around the face.
			r.inset((int)-(fb.width*0.2), (int)-(fb.height*.20));
			
			//Find the actual points
			MFServerFaceDetect det = new MFServerFaceDetect(r);
			fps = det.detect(bmp);
			
			//Fall back to default points from the face box
			if (fps == null) {
				// Detection failed, so default points come from the face box.
				fps = MFServerFaceDetect.detectFacePointsOffline(fb);
			}
		}

		return fps;
	}

	@Override
	protected void onPostExecute(FacePoints result) {
		if (delegate != null) delegate.onFacePointsDetected(this, result);
	}
	
	@Override
	protected void onCancelled(FacePoints result) {
		Log.d(TAG, "Task has been canceled.");
		if (delegate != null) delegate.onFacePointsDetected(this, null);
	}

}
