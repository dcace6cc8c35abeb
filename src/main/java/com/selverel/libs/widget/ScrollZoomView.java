package com.selverel.libs.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A view showing content of a given size through a content-to-view matrix (scale and
 * translation only). One finger pans, two fingers pinch-zoom. Zoom is measured against the scale
 * at which the whole content fits the view (1 = fitted) and kept within [min, max] zoom.
 */
public class ScrollZoomView extends View {

	public interface OnMatrixChangedListener {
		void onMatrixChanged(ScrollZoomView who, Matrix matrix);
	}

	/** autoFitMethod flags: fit again when the content size changes / when the view size changes. */
	public static final int FIT_ON_CONTENT_CHANGE = 2, FIT_ON_SIZE_CHANGE = 4;

	/**
	 * fitContents() always fits the whole content, centred; the flags above make it run by
	 * itself. 0 (default) never fits by itself.
	 */
	public int autoFitMethod;

	protected final Matrix mMatrix = new Matrix();
	int mContentWidth, mContentHeight;
	float mMinZoom = 1, mMaxZoom = 4;
	OnMatrixChangedListener mListener;
	/** fitContents() came before the view had a size; onSizeChanged does it. */
	boolean mFitPending;
	float mLastX, mLastY, mLastSpan;

	public ScrollZoomView(Context c) {
		super(c);
	}

	public ScrollZoomView(Context c, AttributeSet a) {
		super(c, a);
	}

	public void setMinZoom(float f) {
		mMinZoom = f;
	}

	public void setMaxZoom(float f) {
		mMaxZoom = f;
	}

	public void setContentSize(int w, int h) {
		boolean changed = w != mContentWidth || h != mContentHeight;
		mContentWidth = w;
		mContentHeight = h;
		if (changed && (mFitPending || (autoFitMethod & FIT_ON_CONTENT_CHANGE) != 0)) {
			fitContents();
		}
		invalidate();
	}

	public int getContentWidth() {
		return mContentWidth;
	}

	public int getContentHeight() {
		return mContentHeight;
	}

	/** A copy of the content-to-view matrix. */
	public Matrix getContentMatrix() {
		return new Matrix(mMatrix);
	}

	public void setContentMatrix(Matrix m) {
		mMatrix.set(m);
		invalidate();
		if (mListener != null) {
			mListener.onMatrixChanged(this, getContentMatrix());
		}
	}

	public void setOnMatrixChangedListener(OnMatrixChangedListener l) {
		mListener = l;
	}

	public OnMatrixChangedListener getOnMatrixChangedListener() {
		return mListener;
	}

	public void fitContents() {
		if (getWidth() == 0 || getHeight() == 0 || mContentWidth <= 0 || mContentHeight <= 0) {
			mFitPending = true;
			return;
		}
		mFitPending = false;
		setContentMatrix(getZoomMatrix(new RectF(0, 0, mContentWidth, mContentHeight)));
	}

	/**
	 * The matrix that shows the content rect r as large as fits, centred, then held to the zoom
	 * range and kept from leaving gaps at the sides.
	 */
	public Matrix getZoomMatrix(RectF r) {
		Matrix m = new Matrix();
		m.setRectToRect(r, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		constrain(m);
		return m;
	}

	/**
	 * Clamps the scale of m to the zoom range (about the view centre) and its translation so the
	 * content covers the view, or is centred where it is smaller than the view.
	 */
	protected void constrain(Matrix m) {
		int w = getWidth(), h = getHeight();
		if (w == 0 || h == 0 || mContentWidth <= 0 || mContentHeight <= 0) {
			return;
		}
		float fit = Math.min((float) w / mContentWidth, (float) h / mContentHeight);
		float[] v = new float[9];
		m.getValues(v);
		float s = Math.max(fit * mMinZoom, Math.min(fit * mMaxZoom, v[Matrix.MSCALE_X]));
		if (s != v[Matrix.MSCALE_X]) {
			m.postScale(s / v[Matrix.MSCALE_X], s / v[Matrix.MSCALE_X], w / 2f, h / 2f);
			m.getValues(v);
		}
		v[Matrix.MTRANS_X] = clampTranslation(v[Matrix.MTRANS_X], mContentWidth * s, w);
		v[Matrix.MTRANS_Y] = clampTranslation(v[Matrix.MTRANS_Y], mContentHeight * s, h);
		m.setValues(v);
	}

	static float clampTranslation(float t, float size, float viewSize) {
		if (size <= viewSize) {
			return (viewSize - size) / 2;
		}
		return Math.max(viewSize - size, Math.min(0, t));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mFitPending || (autoFitMethod & FIT_ON_SIZE_CHANGE) != 0) {
			fitContents();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		int action = e.getActionMasked();
		// A lifting pointer no longer counts for the focus and span.
		int skip = action == MotionEvent.ACTION_POINTER_UP ? e.getActionIndex() : -1;
		float sx = 0, sy = 0, span = 0;
		int n = 0;
		for (int i = 0; i < e.getPointerCount(); i++) {
			if (i != skip) {
				sx += e.getX(i);
				sy += e.getY(i);
				n++;
			}
		}
		float fx = sx / n, fy = sy / n;
		for (int i = 0; i < e.getPointerCount(); i++) {
			if (i != skip) {
				span += (float) Math.hypot(e.getX(i) - fx, e.getY(i) - fy);
			}
		}
		span /= n;
		if (action == MotionEvent.ACTION_MOVE) {
			Matrix m = getContentMatrix();
			m.postTranslate(fx - mLastX, fy - mLastY);
			if (n >= 2 && mLastSpan > 0) {
				m.postScale(span / mLastSpan, span / mLastSpan, fx, fy);
			}
			constrain(m);
			setContentMatrix(m);
		}
		mLastX = fx;
		mLastY = fy;
		mLastSpan = span;
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.save();
		canvas.concat(mMatrix);
		onContentDraw(canvas);
		canvas.restore();
	}

	/** Subclasses draw their content here, in content coordinates; the base draws nothing. */
	protected void onContentDraw(Canvas c) {
	}
}
