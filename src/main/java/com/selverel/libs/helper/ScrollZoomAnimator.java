/*
 * Tweens a ScrollZoomView from its current content matrix to the one getZoomMatrix() gives for a
 * rect, setting each frame's matrix on the view.
 */
package com.selverel.libs.helper;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.selverel.libs.widget.ScrollZoomView;

/**
 * Animates a ScrollZoomView's matrix so a content rect comes into view.
 */
public class ScrollZoomAnimator {

	final ScrollZoomView mView;
	ValueAnimator mAnimator;

	public ScrollZoomAnimator(ScrollZoomView view) {
		mView = view;
	}

	/**
	 * Moves and zooms over ms milliseconds so rect (content coordinates) fills the view as far as
	 * the zoom range allows; a running zoom is stopped first.
	 */
	public void zoomTo(RectF rect, int ms) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		final float[] from = new float[9], to = new float[9], now = new float[9];
		// The start is read at call time, so a zoom that replaces a cancelled one continues from
		// where the view stopped.
		mView.getContentMatrix().getValues(from);
		mView.getZoomMatrix(rect).getValues(to);
		final Matrix m = new Matrix();
		mAnimator = ValueAnimator.ofFloat(0f, 1f);
		mAnimator.setDuration(ms);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float t = (Float) animation.getAnimatedValue();
				// Each of the nine entries moves linearly: a scale going from 1 to 3 is 2 at t =
				// 0.5.
				for (int i = 0; i < 9; i++) {
					now[i] = from[i] + (to[i] - from[i]) * t;
				}
				// One Matrix and one value array are reused for every frame.
				m.setValues(now);
				mView.setContentMatrix(m);
			}
		});
		mAnimator.start();
	}
}
