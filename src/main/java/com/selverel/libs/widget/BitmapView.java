package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

/**
 * A ScrollZoomView showing a drawable at its intrinsic size, through the view's matrix.
 */
public class BitmapView extends ScrollZoomView {

	Drawable mDrawable;

	public BitmapView(Context c) {
		super(c);
	}

	public BitmapView(Context c, AttributeSet a) {
		super(c, a);
	}

	/** Null removes the drawable and keeps the content size. */
	public void setDrawable(Drawable d) {
		if (mDrawable != null) {
			mDrawable.setCallback(null);
		}
		mDrawable = d;
		if (d != null) {
			d.setCallback(this);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			setContentSize(d.getIntrinsicWidth(), d.getIntrinsicHeight());
		}
		invalidate();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == mDrawable || super.verifyDrawable(who);
	}

	@Override
	protected void onContentDraw(Canvas c) {
		if (mDrawable != null) {
			mDrawable.draw(c);
		}
	}
}
