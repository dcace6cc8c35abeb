/*
 * Finds one face with the platform detector and turns it into a face box for the caller. The
 * bitmap is first redrawn into an RGB_565 copy of even width, which is what the detector accepts.
 * Only the eyes' midpoint and eye distance are read, and the box is built from those two values
 * alone.
 */
package com.selverel.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.media.FaceDetector;

import com.selverel.libs.utils.BitmapUtils;
import com.selverel.math.MFRect;

/**
 * Finds a face with the system's android.media.FaceDetector.
 */
public class FaceDetectorUtils {

	/**
	 * The box of the face found in bmp (one is looked for), in bmp's pixels, or null when none is found. The
	 * box is 3:4 and sized from the eye distance (2.5 times it wide), the eyes' midpoint at the
	 * box's horizontal centre and 0.395 of its height, as the default face points expect.
	 */
	public static MFRect findFaceBox(Bitmap bmp) {
		// FaceDetector needs an RGB_565 bitmap of even width.
		int w = bmp.getWidth() & ~1, h = bmp.getHeight();
		// An odd width loses its last column here, since w was rounded down and drawBitmap clips
		// to the copy.
		Bitmap copy = BitmapUtils.createBitmap(w, h, Bitmap.Config.RGB_565);
		new Canvas(copy).drawBitmap(bmp, 0, 0, null);
		FaceDetector.Face[] faces = new FaceDetector.Face[1];
		int found = new FaceDetector(w, h, 1).findFaces(copy, faces);
		// The copy is released before the face is read; the face keeps its own midpoint and eye
		// distance.
		copy.recycle();
		if (found == 0 || faces[0] == null) {
			return null;
		}
		PointF mid = new PointF();
		faces[0].getMidPoint(mid);
		float width = faces[0].eyesDistance() * 2.5f, height = width * 4 / 3;
		// Example: eye distance 64 and midpoint (130, 154) give a 160 x 213.3 box whose left is 50
		// and top is 154 - 84.3 = 69.7.
		return new MFRect(mid.x - width / 2, mid.y - height * 0.395f, width, height);
	}
}
