// Stand-in for the native makeup renderer (JNI library): not the real renderer; it only keeps what
// the GL view hands it (face points, makeup per tool) and draws nothing.
package com.selverel.libs.nativelink;

import android.app.Activity;

import com.selverel.instantlooks.base.data.MakeupData;

import java.util.Arrays;

public class JNIHelper {

	static JNIHelper sShared;

	float[] mFacePoints;
	final MakeupData[] mMakeup = new MakeupData[MakeupData.Tool.LAST];

	/**
	 * Creates the shared instance; a second call replaces it.
	 */
	public static JNIHelper init(Activity activity) {
		sShared = new JNIHelper();
		return sShared;
	}

	public static JNIHelper getShared() {
		return sShared;
	}

	/**
	 * x,y pairs in the photo's pixels; the array is copied.
	 */
	public void setFacePoints(float[] xy) {
		mFacePoints = xy.clone();
	}

	public float[] getFacePoints() {
		return mFacePoints;
	}

	/**
	 * Keeps a copy of data for the tool (MakeupData.Tool).
	 */
	public void setMakeup(int tool, MakeupData data) {
		mMakeup[tool] = data.copy();
	}

	/**
	 * The makeup last set for the tool, null if none.
	 */
	public MakeupData getMakeup(int tool) {
		return mMakeup[tool];
	}

	public void clearMakeup() {
		Arrays.fill(mMakeup, null);
	}
}
