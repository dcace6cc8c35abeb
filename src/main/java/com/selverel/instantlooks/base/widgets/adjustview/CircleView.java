/*
 * Edits one circle on a pan-and-zoom view. The centre and radius are kept in content coordinates,
 * mapped through the inherited mMatrix to draw and inverted to read touches. onTouchEvent picks a
 * mode at touch-down and keeps it until the gesture ends, handing touches that start away from the
 * circle to ScrollZoomView.
 */
package com.selverel.instantlooks.base.widgets.adjustview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.selverel.instantlooks.base.R;
import com.selverel.libs.helper.SynchMatrixListener;
import com.selverel.libs.widget.ScrollZoomView;
import com.selverel.math.Vector2D;

/**
 * A circle over the content (the iris), in content coordinates. When touch is allowed, a drag
 * inside the circle moves it, a drag on its edge or a pinch started on it resizes it (up to the
 * reference maximum radius); other touches pan and zoom.
 */
public class CircleView extends ScrollZoomView {

	/**
	 * Gesture modes; in NONE, touches go to the superclass.
	 */
	static final int NONE = 0, MOVE = 1, RESIZE = 2, PINCH = 3;

	Vector2D mCenter;
	float mRadius;
	int mRefMaxRadius;
	boolean mAllowTouch;
	int mMode = NONE;
	/**
	 * The grab offset from touch to centre is taken at touch-down, so a move keeps the grabbed
	 * spot under the finger. The span and radius taken when the second finger lands are the base
	 * that a pinch scales.
	 */
	float mGrabX, mGrabY, mStartSpan, mStartRadius;
	final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG), mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
	final float mDensity;

	public CircleView(Context c) {
		this(c, null);
	}

	public CircleView(Context c, AttributeSet a) {
		super(c, a);
		mDensity = getResources().getDisplayMetrics().density;
		mStroke.setStyle(Paint.Style.STROKE);
		mStroke.setStrokeWidth(2 * mDensity);
		mStroke.setColor(getResources().getColor(R.color.background_white));
		mFill.setColor(getResources().getColor(R.color.background_white_faint));
	}

	/** Shows a circle of radius at center (content coordinates); resizing keeps it at most refMaxRadius. */
	public void setCircle(int radius, Vector2D center, int refMaxRadius) {
		mRadius = radius;
		// The centre is copied, so moving the circle never changes the caller's vector.
		mCenter = new Vector2D(center.x, center.y);
		mRefMaxRadius = refMaxRadius;
		invalidate();
	}

	public int getCurrentRadius() {
		return Math.round(mRadius);
	}

	/** The centre of circle index; this view holds one circle, index 0. */
	public Vector2D getCenter(int index) {
		// Returns a copy and does not read index. It must not be called before setCircle() or
		// after clear(), because mCenter is then null.
		return new Vector2D(mCenter.x, mCenter.y);
	}

	public void allowTouch(boolean allow) {
		mAllowTouch = allow;
		mMode = NONE;
	}

	/** Removes the circle. */
	public void clear() {
		mCenter = null;
		mRadius = 0;
		mMode = NONE;
		invalidate();
	}

	public void addToSynchMatrixListener(SynchMatrixListener listener) {
		listener.add(this);
	}

	float scale() {
		float[] v = new float[9];
		mMatrix.getValues(v);
		// Only the x scale is read, and it converts between screen and content lengths on both
		// axes.
		return v[Matrix.MSCALE_X];
	}

	float[] toContent(float x, float y) {
		Matrix inverse = new Matrix();
		mMatrix.invert(inverse);
		float[] pt = { x, y };
		inverse.mapPoints(pt);
		return pt;
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (!mAllowTouch || mCenter == null) {
			return super.onTouchEvent(e);
		}
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			float[] p = toContent(e.getX(), e.getY());
			float d = (float) Math.hypot(p[0] - mCenter.x, p[1] - mCenter.y);
			// The edge band is 16dp wide on screen, whatever the zoom.
			float slack = 16 * mDensity / scale();
			// The edge test comes first. At density 2 and zoom 4, slack is 32 / 4 = 8 content
			// units on each side of the edge, so with radius 50 a touch at distance 45 resizes,
			// one at 30 moves, and one at 70 passes through.
			mMode = Math.abs(d - mRadius) <= slack ? RESIZE : d < mRadius ? MOVE : NONE;
			mGrabX = mCenter.x - p[0];
			mGrabY = mCenter.y - p[1];
		}
		// A gesture that started off the circle stays with the superclass until the next
		// touch-down.
		if (mMode == NONE) {
			return super.onTouchEvent(e);
		}
		switch (action) {
		// A second finger turns either mode into a pinch; the span is measured between the first
		// two pointers.
		case MotionEvent.ACTION_POINTER_DOWN:
			mMode = PINCH;
			mStartSpan = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
			mStartRadius = mRadius;
			break;
		case MotionEvent.ACTION_MOVE:
			// A pinch always rescales from the start values, so the ratios do not compound: a span
			// going from 200 to 300 turns radius 40 into 60.
			if (mMode == PINCH && e.getPointerCount() >= 2 && mStartSpan > 0) {
				float span = (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1));
				setRadius(mStartRadius * span / mStartSpan);
			} else if (mMode != PINCH) {
				float[] p = toContent(e.getX(), e.getY());
				if (mMode == MOVE) {
					mCenter.x = Math.max(0, Math.min(getContentWidth(), p[0] + mGrabX));
					mCenter.y = Math.max(0, Math.min(getContentHeight(), p[1] + mGrabY));
				} else {
					setRadius((float) Math.hypot(p[0] - mCenter.x, p[1] - mCenter.y));
				}
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMode = NONE;
			break;
		}
		return true;
	}

	void setRadius(float r) {
		// Kept between 1 and the reference maximum, so the circle never shrinks to nothing or
		// outgrows that limit.
		mRadius = Math.max(1, Math.min(mRefMaxRadius, r));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCenter == null) {
			return;
		}
		float[] pt = { mCenter.x, mCenter.y };
		mMatrix.mapPoints(pt);
		// The content radius times the zoom gives the screen radius; the last call draws a fixed
		// 2dp dot at the centre.
		float r = mRadius * scale();
		canvas.drawCircle(pt[0], pt[1], r, mFill);
		canvas.drawCircle(pt[0], pt[1], r, mStroke);
		canvas.drawCircle(pt[0], pt[1], 2 * mDensity, mStroke);
	}
}
