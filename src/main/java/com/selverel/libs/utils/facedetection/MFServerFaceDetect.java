/*
 * Runs face feature detection on a bitmap through the shared MFClient, optionally on a cropped
 * region only, and turns the returned flat integer coordinate array into a FacePoints object. As
 * an AsyncTask, the bitmap given to execute goes to detect on a background thread, and the result
 * goes to the delegate when the task finishes or is cancelled. When no points come back, or the
 * task is cancelled, the delegate receives null. detect records the full bitmap size that
 * getFacePoints later uses for clamping, so detect must run first. detectFacePointsOffline builds
 * default points from a face box alone, without any detection call.
 */
package com.selverel.libs.utils.facedetection;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import com.selverel.libs.net.MFClient;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.instantlooks.base.data.FacePoints;
import com.selverel.math.MFRect;
import com.selverel.math.NumberUtils;
import com.selverel.math.Vector2D;

public class MFServerFaceDetect extends AsyncTask<Bitmap, Void, FacePoints> {

	private final String TAG = "MFServerFaceDetect";

	Delegate delegate;
	/**
	 * When null, the whole bitmap is searched; otherwise only this area is, and points are shifted
	 * back into full-bitmap coordinates.
	 */
	Rect cropRect = null;
	/**
	 * Set by detect from the uncropped bitmap and read by getFacePoints to clamp points; they stay
	 * 0 until detect runs.
	 */
	int bitmapWidth;
	int bitmapHeight;
	
	public static interface Delegate {
		void onFacePointsDetected(MFServerFaceDetect detector, FacePoints fp);
	}
	
	public MFServerFaceDetect() {
		
	}
	
	public MFServerFaceDetect(Rect cropArea) {
		cropRect = cropArea;
	}
	
	public MFServerFaceDetect(Delegate del, Rect cropArea) {
		setDelegate(del);
		cropRect = cropArea;
	}
	
	public void setDelegate(Delegate del) {
		delegate = del;
	}
	
	/**
	 * Creates default FacePoints from a face box only.
	 * Used when no face points could be detected.
	 * 
	 * @param facebox
	 * @return
	 */
	public static FacePoints detectFacePointsOffline(MFRect facebox) {
		FacePoints fps = new FacePoints();
		
		fps.setDefaultEye(facebox, true);
		fps.setDefaultBrow(true);
		fps.setDefaultIris(true);
		
		fps.setDefaultEye(facebox, false);
		fps.setDefaultBrow(false);
		fps.setDefaultIris(false);
		
		fps.setDefaultOuterLip(facebox);
		fps.setDefaultInnerLip();
		
		fps.setIsMouthOpen(false);
		
		return fps;
	}
	
	/**
	 * @param points as returned by MFClient.getShared().featureDetect()
	 * 
	 * @return
	 */
	public FacePoints getFacePoints(int[] points) {
		FacePoints fps = new FacePoints();
		Vector2D[] vectors;
		
		//Get the Eye Points
		vectors = Vector2D.toVector2Ds(NumberUtils.convertIntToFloat(points, 4, 8));
		fps.setFacePoints(vectors, FacePoints.LEFT_EYE, 4);
		vectors = Vector2D.toVector2Ds(NumberUtils.convertIntToFloat(points, 12, 8));
		fps.setFacePoints(vectors, FacePoints.RIGHT_EYE, 4);
		
		//Calculate the Brow and Iris
		fps.setDefaultBrow(true);
		fps.setDefaultBrow(false);
		fps.setDefaultIris(true);
		fps.setDefaultIris(false);
		
		//Get the Lip Points
		vectors = Vector2D.toVector2Ds(NumberUtils.convertIntToFloat(points, 20, 12));
		
		MFRect lr = new MFRect(vectors);
		float len = lr.width/8f; 
		
		// The lip box width is taken before the points are stored; an eighth of it spreads the two
		// extra end points apart below.
		fps.setFacePoints(vectors, FacePoints.OUTER_LIP, 6);
		vectors = fps.getOuterLip();
		
		// The last entry becomes a copy of the one before it, and the two are pushed apart by len,
		// so a box 80 wide gives len 10 and a point at x=100 becomes 90 and 110.
		vectors[vectors.length-1].set(vectors[vectors.length-2]);
		vectors[vectors.length-1].x -= len;
		vectors[vectors.length-2].x += len;
		fps.setFacePoints(vectors, FacePoints.OUTER_LIP, 7);
		
		// The inner lip is read from index 32 for eight ints, so at least 40 are needed.
		if (points.length >= 40) {
			vectors = Vector2D.toVector2Ds(NumberUtils.convertIntToFloat(points, 32, 8));
			fps.setFacePoints(vectors, FacePoints.INNER_LIP, 4);
		}
		
		//Make sure the points are inside the bitmap
		fps.clampPoints(bitmapWidth, bitmapHeight);
			
		//All the points have been added, calculate the lip split
		if (points.length >= 40 && FacePoints.calculateSeparation(vectors, 0, vectors.length) > 2) {
			fps.setIsMouthOpen(true);
		} else {
			fps.setIsMouthOpen(false);
			fps.setDefaultInnerLip();
		}

		//Return the points
		return fps;
	}
	
	public FacePoints detect(Bitmap bmp) {
		// The size is taken before cropping so clamping uses the full bitmap the caller passed in.
		bitmapWidth = bmp.getWidth();
		bitmapHeight = bmp.getHeight();
		
		if (cropRect != null) {
			bmp = BitmapUtils.crop(cropRect, bmp, Bitmap.Config.RGB_565);
		}
		
		int[] points = MFClient.getShared().featureDetect(bmp, 500);
		FacePoints fps = null;
		
		if (points == null) {
			if (cropRect != null) {
				// Only the cropped copy made here is recycled; the caller's bitmap is left alone.
				bmp.recycle();
			}
		} else {
			if (cropRect != null) {
				//Move the points back into the uncropped bitmap's space
				for (int x=0; x<points.length; x+=2) {
					points[x] += cropRect.left;
					points[x+1] += cropRect.top;
				}
				
				bmp.recycle();
			}
			
			fps = getFacePoints(points);
		}
		
		return fps;
	}
	
	@Override
	protected FacePoints doInBackground(Bitmap... params) {
		// Only the first bitmap passed to execute is used.
		return detect(params[0]);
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
