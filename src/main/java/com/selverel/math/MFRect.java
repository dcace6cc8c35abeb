package com.selverel.math;

import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A rectangle as origin (x, y) and size (width, height).
 */
public class MFRect {
	public float x, y, width, height;

	public MFRect(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/**
	 * The bounding box of the points.
	 */
	public MFRect(Vector2D[] points) {
		float l = points[0].x, t = points[0].y, r = l, b = t;
		for (Vector2D p : points) {
			l = Math.min(l, p.x);
			t = Math.min(t, p.y);
			r = Math.max(r, p.x);
			b = Math.max(b, p.y);
		}
		x = l;
		y = t;
		width = r - l;
		height = b - t;
	}

	/**
	 * Grows each side by the given fraction of the width (left, right) or height (top, bottom),
	 * then clamps the rect to 0..maxWidth, 0..maxHeight.
	 */
	public void stretchBy(float left, float top, float right, float bottom, float maxWidth, float maxHeight) {
		float l = Math.max(0, x - width * left);
		float t = Math.max(0, y - height * top);
		float r = Math.min(maxWidth, x + width + width * right);
		float b = Math.min(maxHeight, y + height + height * bottom);
		x = l;
		y = t;
		width = r - l;
		height = b - t;
	}

	public void convertTo(RectF r) {
		r.set(x, y, x + width, y + height);
	}

	public void convertTo(Rect r) {
		r.set((int)x, (int)y, (int)(x + width), (int)(y + height));
	}
}
