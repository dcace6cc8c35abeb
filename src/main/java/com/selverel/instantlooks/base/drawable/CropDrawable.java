/*
 * Scales the bitmap by the larger of the two bounds-to-bitmap ratios so it covers the bounds, and
 * draws only the centred part that fits. Alpha and the colour filter act on the bitmap's paint,
 * not on the background.
 */
package com.selverel.instantlooks.base.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap filling its bounds (centred, cropped to the bounds' shape) over a background
 * colour (clear unless set). Its intrinsic size is the bitmap's.
 */
public class CropDrawable extends Drawable {

	final Bitmap mBitmap;
	final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	final Paint mBackgroundPaint = new Paint();
	final Rect mSrc = new Rect();

	public CropDrawable(Bitmap bmp) {
		mBitmap = bmp;
	}

	public void setBackgroundColor(int color) {
		mBackgroundPaint.setColor(color);
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		canvas.drawRect(b, mBackgroundPaint);
		// the largest part of the bitmap with the bounds' aspect, centred
		int bw = mBitmap.getWidth(), bh = mBitmap.getHeight();
		// For example, a 200x100 bitmap in 100x100 bounds gives scale max(0.5, 1) = 1 and a
		// 100x100 source, so mSrc is (50, 0, 150, 100).
		float scale = Math.max((float) b.width() / bw, (float) b.height() / bh);
		int sw = Math.round(b.width() / scale), sh = Math.round(b.height() / scale);
		mSrc.set((bw - sw) / 2, (bh - sh) / 2, (bw + sw) / 2, (bh + sh) / 2);
		canvas.drawBitmap(mBitmap, mSrc, b, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		// Translucent, because the background is clear by default and the alpha can be lowered.
		return PixelFormat.TRANSLUCENT;
	}
}
