package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Splits its area into a rows x cols grid and shows a drawable, fitted and centred, in one cell
 * (e.g. a lock icon in a corner of a thumbnail). A LinearLayout so its background can be set like
 * a container's.
 */
public class GridImageView extends LinearLayout {

	Drawable mDrawable;
	int mRows = 1, mCols = 1, mRow, mCol;

	public GridImageView(Context context) {
		super(context);
		setWillNotDraw(false);
	}

	public GridImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public void formatGrid(int rows, int cols) {
		mRows = rows;
		mCols = cols;
		invalidate();
	}

	/** Null shows nothing. */
	public void setDrawable(Drawable d) {
		if (mDrawable != null) {
			mDrawable.setCallback(null);
		}
		mDrawable = d;
		if (d != null) {
			d.setCallback(this);
		}
		invalidate();
	}

	/** The cell the drawable is shown in, counted from the top left, from 0. */
	public void setDisplayIndices(int row, int col) {
		mRow = row;
		mCol = col;
		invalidate();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == mDrawable || super.verifyDrawable(who);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mDrawable == null) {
			return;
		}
		float cw = (float) (getWidth() - getPaddingLeft() - getPaddingRight()) / mCols;
		float ch = (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / mRows;
		float w = cw, h = ch;
		int iw = mDrawable.getIntrinsicWidth(), ih = mDrawable.getIntrinsicHeight();
		if (iw > 0 && ih > 0) {
			float s = Math.min(cw / iw, ch / ih);
			w = iw * s;
			h = ih * s;
		}
		float left = getPaddingLeft() + mCol * cw + (cw - w) / 2;
		float top = getPaddingTop() + mRow * ch + (ch - h) / 2;
		mDrawable.setBounds(Math.round(left), Math.round(top), Math.round(left + w), Math.round(top + h));
		mDrawable.draw(canvas);
	}
}
