/*
 * Holds one geometry helper that grows or shrinks a RectF in place about its centre.
 */
package com.selverel.instantlooks.base.utils;

import android.graphics.RectF;

/**
 * Small geometry helpers.
 */
public class GeneralUtility {

	/** Scales r by factor about its centre: a 10x20 rect with factor 1.5 becomes 15x30. */
	public static void expandRectF(RectF r, float factor) {
		float cx = r.centerX(), cy = r.centerY();
		// A factor below 1 shrinks the rect.
		float hw = r.width() * factor / 2, hh = r.height() * factor / 2;
		r.set(cx - hw, cy - hh, cx + hw, cy + hh);
	}
}
