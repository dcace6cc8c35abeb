/*
 * Keeps one static multiplier that scales how large decoded images may be. loadMemoryMultiplier()
 * sets it at start, the getters turn it into pixel counts, reduceForLowMemory() lowers it for this
 * session, and onOutOfMemoryDetected() lowers it for later launches through SharedPreferences.
 */
package com.selverel.instantlooks.base.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.selverel.math.NumberUtils;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;

/**
 * How many pixels the images may have, scaled by a memory multiplier (1 for a 64 MB heap, kept
 * within 0.25..2) that out-of-memory errors lower. Pixel counts follow BitmapUtils.decode: a
 * positive count is a cap, 0 none, -n the screen's pixels / n.
 */
public class MemoryManager {
	static final String TAG = MemoryManager.class.getSimpleName();
	static final String PREFS = "memory_manager", KEY_MULTIPLIER = "memory_multiplier";
	static final float MIN_MULTIPLIER = 0.25f, MAX_MULTIPLIER = 2f;
	static final long MB = 1024 * 1024;

	static float sMultiplier = 1f;

	static SharedPreferences prefs() {
		return AppKeys.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The multiplier from the heap size, or the lower one stored after an out-of-memory error. */
	public static void loadMemoryMultiplier() {
		// A 128 MB heap gives 2, a 32 MB heap gives 0.5, and 8 MB is clamped up to 0.25.
		float fromHeap = (float)NumberUtils.clamp(DeviceInfo.getMaxMemory() / (64.0 * MB), MIN_MULTIPLIER, MAX_MULTIPLIER);
		// The stored value defaults to MAX_MULTIPLIER, so with nothing stored the heap value wins;
		// a stored value can only lower the result.
		sMultiplier = Math.min(fromHeap, prefs().getFloat(KEY_MULTIPLIER, MAX_MULTIPLIER));
		Log.d(TAG, "Memory multiplier " + sMultiplier);
	}

	public static float getMemoryMultiplier() {
		return sMultiplier;
	}

	/** -n: the screen's pixels / n, n growing as the multiplier shrinks. */
	static int screenShare(float n) {
		// Example: n 32 at multiplier 0.5 gives -64, and at 2 gives -16. The floor of 1 keeps the
		// result at -1 or below.
		return -Math.max(1, Math.round(n / sMultiplier));
	}

	public static int getPixelCountForSmallIcon() {
		return screenShare(32);
	}

	public static int getPixelCountForMediumIcon() {
		return screenShare(16);
	}

	public static int getPixelCountForLargeIcon() {
		return screenShare(4);
	}

	/** A cap of twice the screen's pixels times the multiplier. */
	public static int getPixelCountForPhoto() {
		// The long product keeps width times height times 2 from overflowing int before the
		// multiplier is applied; 1080x1920 at multiplier 1 gives 4147200.
		return (int)((long)DeviceInfo.getScreenWidth() * DeviceInfo.getScreenHeight() * 2 * sMultiplier);
	}

	/** Frees what the collector can and halves the multiplier for this session. */
	public static void reduceForLowMemory() {
		System.gc();
		// Never goes below 0.25: from 0.5, one halving reaches 0.25 and the next stays there.
		sMultiplier = Math.max(MIN_MULTIPLIER, sMultiplier / 2);
		Log.w(TAG, "Memory multiplier reduced to " + sMultiplier);
	}

	/** When remember is set, later launches start from three quarters of the current multiplier. */
	public static void onOutOfMemoryDetected(boolean remember) {
		Log.e(TAG, "Out of memory: " + getMemoryInfo());
		if (remember) {
			// The stored value takes effect only at the next loadMemoryMultiplier(); at multiplier
			// 1 it stores 0.75.
			prefs().edit().putFloat(KEY_MULTIPLIER, Math.max(MIN_MULTIPLIER, sMultiplier * 0.75f)).apply();
		}
	}

	public static String getMemoryInfo() {
		Runtime rt = Runtime.getRuntime();
		return "max " + rt.maxMemory() / MB + " MB, total " + rt.totalMemory() / MB + " MB, free "
				+ rt.freeMemory() / MB + " MB, multiplier " + sMultiplier;
	}

	public static void printBitmapInfo(Bitmap bmp, String label) {
		if (bmp == null) {
			Log.d(TAG, label + ": no bitmap");
		} else {
			Log.d(TAG, label + ": " + bmp.getWidth() + "x" + bmp.getHeight() + " " + bmp.getConfig() + ", "
					+ bmp.getByteCount() / 1024 + " KB; " + getMemoryInfo());
		}
	}
}
