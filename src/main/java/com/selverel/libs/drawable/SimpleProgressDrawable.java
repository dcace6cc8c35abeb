/*
 * Paints a two-colour bar whose filled part follows the drawable's level, redrawing on every level
 * change.
 */
package com.selverel.libs.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A flat progress bar: the background colour over the bounds and the foreground colour over the
 * left level/10000 of them (ProgressBar sets the level).
 */
public class SimpleProgressDrawable extends Drawable {

	final Paint mBgPaint = new Paint(), mFgPaint = new Paint();

	public void setBackgroundColor(int color) {
		mBgPaint.setColor(color);
		invalidateSelf();
	}

	public void setFgColor(int color) {
		mFgPaint.setColor(color);
		invalidateSelf();
	}

	@Override
	protected boolean onLevelChange(int level) {
		// Returning true reports that the drawable's look changed.
		invalidateSelf();
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		canvas.drawRect(b, mBgPaint);
		// Example: width 300 at level 2500 fills 300 * 2500 / 10000 = 75 pixels from the left; the
		// float divisor keeps fractional widths.
		canvas.drawRect(b.left, b.top, b.left + b.width() * getLevel() / 10000f, b.bottom, mFgPaint);
	}

	@Override
	public void setAlpha(int alpha) {
		// Sets the alpha on both paints, replacing the alpha of colours set earlier; setting a
		// colour afterwards replaces the alpha again.
		mBgPaint.setAlpha(alpha);
		mFgPaint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mBgPaint.setColorFilter(cf);
		mFgPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
