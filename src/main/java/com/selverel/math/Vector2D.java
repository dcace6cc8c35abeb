package com.selverel.math;

/**
 * A 2D point or vector with float coordinates.
 */
public class Vector2D {
	public float x, y;

	public Vector2D() {
	}

	public Vector2D(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void set(Vector2D v) {
		x = v.x;
		y = v.y;
	}

	public void set(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Turns x,y pairs into points: {1,2,3,4} gives (1,2) and (3,4).
	 */
	public static Vector2D[] toVector2Ds(float[] xy) {
		Vector2D[] v = new Vector2D[xy.length / 2];
		for (int i = 0; i < v.length; i++) {
			v[i] = new Vector2D(xy[2 * i], xy[2 * i + 1]);
		}
		return v;
	}
}
