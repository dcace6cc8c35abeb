/*
 * Draws mNumberOfBlocks squares or circles side by side. Once start has run, it lights the one
 * whose turn it is, judged from the time since start. Each draw schedules the next redraw at the
 * next block boundary through the drawable callback. run only invalidates, which leads to the next
 * draw; with no draw, nothing is scheduled again.
 */
package com.selverel.instantlooks.base.drawable;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A row of blocks, lit one at a time in turn, each for one block time, once started. The next
 * step is scheduled only while it is drawn, so it stops by itself when hidden.
 */
public class LoadingDrawable extends Drawable implements Runnable {

	public enum EShape {
		RECTANGLE, CIRCLE
	}

	static final int COLOR_LIT = 0xFFFFFFFF;
	/**
	 * The same white as the lit colour, at a quarter alpha.
	 */
	static final int COLOR_DIM = 0x40FFFFFF;

	long mBlockTime = 100;
	int mNumberOfBlocks = 5;
	EShape mShape = EShape.RECTANGLE;
	boolean mRunning;
	long mStartTime;
	final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	final RectF mBlock = new RectF();
	/** Intrinsic height; the width is six times it. */
	final int mSize = Math.round(12 * Resources.getSystem().getDisplayMetrics().density);

	public void setBlockTime(long ms) {
		mBlockTime = ms;
	}

	public void setNumberOfBlocks(int n) {
		mNumberOfBlocks = n;
		invalidateSelf();
	}

	public void setShape(EShape shape) {
		mShape = shape;
		invalidateSelf();
	}

	/** Lights the first block and steps on from there. */
	public void start() {
		mStartTime = SystemClock.uptimeMillis();
		mRunning = true;
		// Drops any step scheduled from an earlier start, so timing restarts from now.
		unscheduleSelf(this);
		invalidateSelf();
	}

	@Override
	public void run() {
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect b = getBounds();
		// blocks of one side with half a side between them, centred in the bounds
		float side = Math.min(b.height(), b.width() / (mNumberOfBlocks * 1.5f - 0.5f));
		float left = b.exactCenterX() - side * (mNumberOfBlocks * 1.5f - 0.5f) / 2;
		float top = b.exactCenterY() - side / 2;
		long elapsed = SystemClock.uptimeMillis() - mStartTime;
		// For example, 350 ms at 100 ms per block gives step 3, the fourth block; before start, no
		// block is lit.
		int lit = mRunning ? (int) (elapsed / mBlockTime % mNumberOfBlocks) : -1;
		for (int i = 0; i < mNumberOfBlocks; i++) {
			mPaint.setColor(i == lit ? COLOR_LIT : COLOR_DIM);
			mBlock.set(left + i * side * 1.5f, top, left + i * side * 1.5f + side, top + side);
			if (mShape == EShape.CIRCLE)
				canvas.drawOval(mBlock, mPaint);
			else
				canvas.drawRect(mBlock, mPaint);
		}
		if (mRunning) {
			unscheduleSelf(this);
			// Aims at the next block boundary: at 350 ms in, the next draw comes 50 ms later.
			scheduleSelf(this, SystemClock.uptimeMillis() + mBlockTime - elapsed % mBlockTime);
		}
	}

	@Override
	public int getIntrinsicWidth() {
		// With the default 5 blocks, 7 sides across six sizes makes the width, not the height,
		// limit the side.
		return mSize * 6;
	}

	@Override
	public int getIntrinsicHeight() {
		return mSize;
	}

	@Override
	public void setAlpha(int alpha) {
		// No redraw is requested; the new alpha shows on the next draw.
		mPaint.setAlpha(alpha);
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
