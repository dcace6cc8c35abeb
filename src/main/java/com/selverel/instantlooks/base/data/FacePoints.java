/*
 * Holds one face's 25 landmark points, both irises and a mouth-open flag, and hands out copies of
 * slot ranges and the boxes around them. setDefaultEye and setDefaultOuterLip place points from a
 * face box. setDefaultBrow, setDefaultIris and setDefaultInnerLip derive their points from those
 * eye and lip points, so they must run afterwards. saveUserModel and loadDat share one binary
 * layout. Saving divides by a scale, while loading stores the values as read, so a caller working
 * at another size rescales them with scalePoints.
 */
package com.selverel.instantlooks.base.data;

import android.graphics.Path;
import android.graphics.RectF;

import com.selverel.libs.utils.ReopenableStream;
import com.selverel.math.MFRect;
import com.selverel.math.Vector2D;
import com.selverel.utils.FilePaths;

import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * The face points of one photo, in its pixels: 25 points and an iris (centre, radius) per eye.
 * Slots: left eye 0-3, right eye 4-7 (corner, top, corner, bottom), left brow 8-10, right brow
 * 11-13, outer lip 14-20 (left corner, three upper, right corner, lower right, lower left), inner
 * lip 21-24 (left corner, top, right corner, bottom). "Left" is the image's left.
 */
public class FacePoints {
	public static final int NUM_POINTS = 25;
	public static final int LEFT_EYE = 0, RIGHT_EYE = 4, LEFT_BROW = 8, RIGHT_BROW = 11, OUTER_LIP = 14, INNER_LIP = 21;

	/** Default left eye and outer lip as fractions (x of width, y of height) of the face box; the
	 *  right eye is the left one moved by 0.4 of the width. */
	static final float[] DEFAULT_EYE = { 0.20f, 0.395f, 0.30f, 0.36f, 0.40f, 0.395f, 0.30f, 0.43f };
	static final float[] DEFAULT_OUTER_LIP = { 0.34f, 0.77f, 0.42f, 0.725f, 0.50f, 0.735f, 0.58f, 0.725f,
			0.66f, 0.77f, 0.58f, 0.815f, 0.42f, 0.815f };

	/**
	 * Each slot keeps its own Vector2D for the object's life; setters change them in place.
	 */
	final Vector2D[] mPoints = new Vector2D[NUM_POINTS];
	/** Index 0 the left eye, 1 the right eye. */
	final Vector2D[] mIrisCenter = { new Vector2D(), new Vector2D() };
	final float[] mIrisRadius = new float[2];
	boolean mIsMouthOpen;

	public FacePoints() {
		for (int i = 0; i < NUM_POINTS; i++) {
			mPoints[i] = new Vector2D();
		}
	}

	/**
	 * Returns copies, so callers can change what they get without moving the stored points.
	 */
	Vector2D[] copy(int start, int count) {
		Vector2D[] v = new Vector2D[count];
		for (int i = 0; i < count; i++) {
			v[i] = new Vector2D(mPoints[start + i].x, mPoints[start + i].y);
		}
		return v;
	}

	public Vector2D[] getAllFacePoints() { return copy(0, NUM_POINTS); }
	public Vector2D[] getLeftEye() { return copy(LEFT_EYE, 4); }
	public Vector2D[] getRightEye() { return copy(RIGHT_EYE, 4); }
	public Vector2D[] getLeftBrow() { return copy(LEFT_BROW, 3); }
	public Vector2D[] getRightBrow() { return copy(RIGHT_BROW, 3); }
	public Vector2D[] getOuterLip() { return copy(OUTER_LIP, 7); }
	public Vector2D[] getInnerLip() { return copy(INNER_LIP, 4); }

	/** Copies points[0..count) into the slots from start. */
	public void setFacePoints(Vector2D[] points, int start, int count) {
		// start + count must stay within the 25 slots, and points must hold at least count
		// entries.
		for (int i = 0; i < count; i++) {
			mPoints[start + i].set(points[i]);
		}
	}

	public Vector2D getIrisCenter(boolean left) {
		Vector2D c = mIrisCenter[left ? 0 : 1];
		return new Vector2D(c.x, c.y);
	}

	public int getIrisRadius(boolean left) {
		// The stored radius is a float; the cast drops the fraction, so 7.8 gives 7.
		return (int)mIrisRadius[left ? 0 : 1];
	}

	public void setIris(Vector2D center, int radius, boolean left) {
		mIrisCenter[left ? 0 : 1].set(center);
		mIrisRadius[left ? 0 : 1] = radius;
	}

	public void getEyeBox(RectF r, boolean left) {
		int s = left ? LEFT_EYE : RIGHT_EYE;
		new MFRect(Arrays.copyOfRange(mPoints, s, s + 4)).convertTo(r);
	}

	public void getEyeAndBrowBox(RectF r, boolean left) {
		Vector2D[] v = new Vector2D[7];
		// Eye points fill v[0..3] and brow points v[4..6], so the box covers both.
		System.arraycopy(mPoints, left ? LEFT_EYE : RIGHT_EYE, v, 0, 4);
		System.arraycopy(mPoints, left ? LEFT_BROW : RIGHT_BROW, v, 4, 3);
		new MFRect(v).convertTo(r);
	}

	public void getOuterLipBox(RectF r) {
		new MFRect(Arrays.copyOfRange(mPoints, OUTER_LIP, OUTER_LIP + 7)).convertTo(r);
	}

	public void getInnerLipBox(RectF r) {
		new MFRect(Arrays.copyOfRange(mPoints, INNER_LIP, INNER_LIP + 4)).convertTo(r);
	}

	/**
	 * The inner lip as a closed shape: left corner to right corner through the top, back through
	 * the bottom (each side a quadratic curve passing through its middle point).
	 */
	public void getInnerLipPath(Path path) {
		Vector2D l = mPoints[INNER_LIP], t = mPoints[INNER_LIP + 1], r = mPoints[INNER_LIP + 2], b = mPoints[INNER_LIP + 3];
		// A quadratic's midpoint is a quarter of each end plus half the control point. The control
		// 2t - m, where m is the corners' midpoint, therefore makes each side pass through its top
		// or bottom point.
		float mx = (l.x + r.x) / 2, my = (l.y + r.y) / 2;
		path.reset();
		path.moveTo(l.x, l.y);
		path.quadTo(2 * t.x - mx, 2 * t.y - my, r.x, r.y);
		path.quadTo(2 * b.x - mx, 2 * b.y - my, l.x, l.y);
		path.close();
	}

	public boolean getIsMouthOpen() {
		return mIsMouthOpen;
	}

	public void setIsMouthOpen(boolean open) {
		mIsMouthOpen = open;
	}

	/** The eye at its usual place in the face box. */
	public void setDefaultEye(MFRect face, boolean left) {
		int s = left ? LEFT_EYE : RIGHT_EYE;
		float dx = left ? 0 : 0.4f;
		for (int i = 0; i < 4; i++) {
			// For example, with face x 100 and width 200, the left eye's first corner is at 100 +
			// 200*0.20 = 140 and the right eye's at 100 + 200*0.60 = 220.
			mPoints[s + i].set(face.x + face.width * (DEFAULT_EYE[2 * i] + dx), face.y + face.height * DEFAULT_EYE[2 * i + 1]);
		}
	}

	/** The brow above the eye: its ends over the eye's corners (pushed out a little), its middle
	 *  over the eye's top, raised by fractions of the eye's width. */
	public void setDefaultBrow(boolean left) {
		int e = left ? LEFT_EYE : RIGHT_EYE, b = left ? LEFT_BROW : RIGHT_BROW;
		Vector2D c0 = mPoints[e], top = mPoints[e + 1], c1 = mPoints[e + 2];
		// w keeps its sign, so the ends are pushed outward whichever corner is on the left; aw
		// makes the raise go upward either way. For example, corners at x 140 and 180 with top y
		// 100 give ends at x 134 and 186, y 88, and the middle at y 82.
		float w = c1.x - c0.x, aw = Math.abs(w);
		mPoints[b].set(c0.x - 0.15f * w, top.y - 0.3f * aw);
		mPoints[b + 1].set(top.x, top.y - 0.45f * aw);
		mPoints[b + 2].set(c1.x + 0.15f * w, top.y - 0.3f * aw);
	}

	/** The iris in the middle of the eye, its radius a fifth of the eye's width. */
	public void setDefaultIris(boolean left) {
		int e = left ? LEFT_EYE : RIGHT_EYE, s = left ? 0 : 1;
		// The centre's x comes from the corners and its y from the top and bottom points; corners
		// 40 apart give radius 8.
		mIrisCenter[s].set((mPoints[e].x + mPoints[e + 2].x) / 2, (mPoints[e + 1].y + mPoints[e + 3].y) / 2);
		mIrisRadius[s] = Math.abs(mPoints[e + 2].x - mPoints[e].x) / 5;
	}

	/** The outer lip at its usual place in the face box. */
	public void setDefaultOuterLip(MFRect face) {
		for (int i = 0; i < 7; i++) {
			mPoints[OUTER_LIP + i].set(face.x + face.width * DEFAULT_OUTER_LIP[2 * i], face.y + face.height * DEFAULT_OUTER_LIP[2 * i + 1]);
		}
	}

	/** A closed mouth: the inner lip is the line between the outer lip's corners, each end moved
	 *  in by 8% of the mouth width; top and bottom meet in the middle. */
	public void setDefaultInnerLip() {
		Vector2D l = mPoints[OUTER_LIP], r = mPoints[OUTER_LIP + 4];
		// For example, outer corners at x 100 and 200 give in = 8, so the inner corners sit at 108
		// and 192; top and bottom both lie at the corners' midpoint, giving zero separation.
		float in = (r.x - l.x) * 0.08f, mx = (l.x + r.x) / 2, my = (l.y + r.y) / 2;
		mPoints[INNER_LIP].set(l.x + in, l.y);
		mPoints[INNER_LIP + 1].set(mx, my);
		mPoints[INNER_LIP + 2].set(r.x - in, r.y);
		mPoints[INNER_LIP + 3].set(mx, my);
	}

	/** Moves every point inside 0..width-1, 0..height-1. */
	public void clampPoints(int width, int height) {
		for (Vector2D p : mPoints) {
			// Iris centres and radii are not clamped.
			p.set(Math.max(0, Math.min(p.x, width - 1)), Math.max(0, Math.min(p.y, height - 1)));
		}
	}

	/** Multiplies the points, iris centres and radii by s. */
	public void scalePoints(float s) {
		for (Vector2D p : mPoints) {
			p.set(p.x * s, p.y * s);
		}
		for (int i = 0; i < 2; i++) {
			mIrisCenter[i].set(mIrisCenter[i].x * s, mIrisCenter[i].y * s);
			mIrisRadius[i] *= s;
		}
	}

	/** The vertical gap of a lip curve: its lowest y minus its highest y. */
	public static float calculateSeparation(Vector2D[] points, int start, int count) {
		// Both bounds start at the first point, so a single point gives 0.
		float min = points[start].y, max = min;
		for (int i = start; i < start + count; i++) {
			min = Math.min(min, points[i].y);
			max = Math.max(max, points[i].y);
		}
		return max - min;
	}

	/**
	 * Writes the points (big-endian floats, divided by scale so they match the full-size image):
	 * 25 x,y pairs, then per eye (left, right) the iris centre x, y and radius, then isMouthOpen.
	 */
	public void saveUserModel(DataOutputStream out, float scale) throws IOException {
		for (Vector2D p : mPoints) {
			// Dividing by scale maps working-size points back to the full image: at scale 0.5, x
			// 100 is written as 200.
			out.writeFloat(p.x / scale);
			out.writeFloat(p.y / scale);
		}
		for (int i = 0; i < 2; i++) {
			out.writeFloat(mIrisCenter[i].x / scale);
			out.writeFloat(mIrisCenter[i].y / scale);
			out.writeFloat(mIrisRadius[i] / scale);
		}
		// In total the file holds 56 four-byte floats and one boolean byte, 225 bytes.
		out.writeBoolean(mIsMouthOpen);
		out.flush();
	}

	/** Reads the .dat beside a saved user photo; false when it is missing or short. */
	public boolean loadUserModel(String imagePath) {
		return loadDat(imagePath);
	}

	/** Reads the .dat beside a bundled model photo; false when it is missing or short. */
	public boolean loadSelverelModel(String imagePath) {
		return loadDat(imagePath);
	}

	/** Reads the file that saveUserModel writes, from the image's path with the extension .dat
	 *  (a file path or asset://); nothing changes unless the whole file is read. */
	boolean loadDat(String imagePath) {
		// 50 point coordinates plus 3 values per iris.
		float[] f = new float[NUM_POINTS * 2 + 6];
		boolean open;
		DataInputStream in = null;
		try {
			in = new DataInputStream(new BufferedInputStream(
					ReopenableStream.createReopenable(FilePaths.removeExtension(imagePath) + ".dat").reopen()));
			for (int i = 0; i < f.length; i++) {
				f[i] = in.readFloat();
			}
			open = in.readBoolean();
		} catch (IOException e) {
			// A missing file, or one that ends early, throws here; the points keep their old
			// values because nothing has been copied yet.
			return false;
		} finally {
			IOUtils.closeQuietly(in);
		}
		// Values are stored exactly as read, with no scaling.
		for (int i = 0; i < NUM_POINTS; i++) {
			mPoints[i].set(f[2 * i], f[2 * i + 1]);
		}
		for (int i = 0, k = NUM_POINTS * 2; i < 2; i++, k += 3) {
			mIrisCenter[i].set(f[k], f[k + 1]);
			mIrisRadius[i] = f[k + 2];
		}
		mIsMouthOpen = open;
		return true;
	}
}
