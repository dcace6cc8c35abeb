package com.selverel.math;

/**
 * Small number helpers.
 */
public class NumberUtils {

	/** False for NaN and the infinities. */
	public static boolean isFinite(double v) {
		return !Double.isNaN(v) && !Double.isInfinite(v);
	}

	/** True when s parses as an int. */
	public static boolean isInteger(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** v limited to lo..hi (lo wins when lo > hi). */
	public static double clamp(double v, double lo, double hi) {
		return Math.max(lo, Math.min(v, hi));
	}

	/** count ints of a from offset, as floats. */
	public static float[] convertIntToFloat(int[] a, int offset, int count) {
		float[] f = new float[count];
		for (int i = 0; i < count; i++) {
			f[i] = a[offset + i];
		}
		return f;
	}
}
