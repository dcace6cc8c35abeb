/*
 * Draws a tint over its bounds only while the pressed state is set. onStateChange() tracks
 * state_pressed and asks for a redraw when it flips, and draw() combines the alpha of toColor with
 * the drawable's alpha.
 */
package com.selverel.libs.drawable;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * A press overlay: while pressed it lays toColor, at half its alpha, over its bounds; otherwise it
 * draws nothing. layer() puts it over an image.
 */
public class ButtonDrawable extends Drawable {

	/**
	 * Public, so callers set the tint directly; it is read on each draw.
	 */
	public int toColor = Color.WHITE;

	boolean mPressed;
	int mAlpha = 255;
	final Paint mPaint = new Paint();

	/** The image with the overlay drawn over it. */
	public static LayerDrawable layer(Drawable image, ButtonDrawable overlay) {
		return new LayerDrawable(new Drawable[] { image, overlay });
	}

	@Override
	public boolean isStateful() {
		return true;
	}

	@Override
	protected boolean onStateChange(int[] state) {
		boolean pressed = false;
		for (int s : state) {
			pressed |= s == android.R.attr.state_pressed;
		}
		boolean changed = pressed != mPressed;
		mPressed = pressed;
		if (changed) {
			invalidateSelf();
		}
		// Returns true only on a change, which tells the caller a redraw is due.
		return changed;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mPressed) {
			mPaint.setColor(toColor);
			// Dividing by 510 halves the product of the two alphas over 255: opaque white at
			// drawable alpha 255 gives 255 * 255 / 510 = 127.
			mPaint.setAlpha(Color.alpha(toColor) * mAlpha / 510);
			canvas.drawRect(getBounds(), mPaint);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		mAlpha = alpha;
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
