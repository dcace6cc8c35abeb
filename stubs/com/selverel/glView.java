package com.selverel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import com.selverel.libs.widget.ScrollZoomView;

/**
 * Stand-in for the GL renderer view: not the real OpenGL renderer; a plain View that draws the
 * bitmap its subclass gives it through the pan/zoom matrix of ScrollZoomView, on the main thread.
 */
public class glView extends ScrollZoomView {

	public interface Delegate {
		void onRenderBegan(glView view);
		void onRender(glView view);
	}

	/** Cleared by the owner while it copies this view's matrix out, so the copy is not echoed back. */
	public boolean canUpdateMatrix = true;

	Delegate mGLDelegate;
	Bitmap mDisplayBitmap;
	int mBackgroundColor = Color.BLACK;
	final Paint mBitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	final Handler mHandler = new Handler(Looper.getMainLooper());

	public glView(Context c) {
		super(c);
	}

	public void setglViewDelegate(Delegate d) {
		mGLDelegate = d;
	}

	/** There is no render thread here: r runs on the main thread after what is already queued. */
	public void postOnRenderThread(Runnable r) {
		mHandler.post(r);
	}

	public void setBackgroundGLColor(int color) {
		mBackgroundColor = color;
		requestRender();
	}

	public void setZoomRange(float min, float max) {
		setMinZoom(min);
		setMaxZoom(max);
	}

	public Matrix getCurrentMatrix() {
		return getContentMatrix();
	}

	public void setInnerMatrix(Matrix m) {
		setContentMatrix(m);
	}

	/** The bitmap drawn through the matrix; it sets the content size. Null shows only the background. */
	protected void setDisplayBitmap(Bitmap b) {
		mDisplayBitmap = b;
		if (b != null) {
			setContentSize(b.getWidth(), b.getHeight());
		}
		requestRender();
	}

	public void requestRender() {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mGLDelegate != null) {
			mGLDelegate.onRenderBegan(this);
		}
		canvas.drawColor(mBackgroundColor);
		super.onDraw(canvas);
		if (mGLDelegate != null) {
			mGLDelegate.onRender(this);
		}
	}

	@Override
	protected void onContentDraw(Canvas c) {
		if (mDisplayBitmap != null) {
			c.drawBitmap(mDisplayBitmap, 0, 0, mBitmapPaint);
		}
	}
}
