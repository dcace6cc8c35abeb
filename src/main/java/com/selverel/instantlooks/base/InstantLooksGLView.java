/*
 * Keeps one model photo and one look, and keeps the displayed image in step with them. Every
 * change ends in compose, which paints the untouched original onto the model's working bitmap and
 * then draws the hair through getHairMatrix. The look's makeup goes to the shared JNIHelper
 * renderer, while its products are kept in mRecord for getProductList. Hair loading and makeup
 * setup run on the render thread via setLook. Touch drags shift mHairOffset in photo pixels, and
 * each finished drag is pushed onto a capped list of states, with delegate callbacks. A model must
 * be set before hair is drawn, since compose and getHairMatrix read it.
 */
package com.selverel.instantlooks.base;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;

import com.selverel.glView;
import com.selverel.instantlooks.base.data.HairstylesData;
import com.selverel.instantlooks.base.data.LooksData;
import com.selverel.instantlooks.base.data.MakeupData;
import com.selverel.instantlooks.base.data.ModelData;
import com.selverel.instantlooks.base.data.ProductRecord;
import com.selverel.instantlooks.base.data.ProductUsageData;
import com.selverel.instantlooks.base.data.ProductsData;
import com.selverel.libs.nativelink.JNIHelper;
import com.selverel.libs.signal.SignalManager;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.math.Vector2D;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Shows the model photo with the chosen look's hair on it, and hands the look's makeup and the
 * face points to the native renderer. The hair is always recomposed onto the original photo.
 */
public class InstantLooksGLView extends glView implements SignalManager.SignalListener {

	static final String TAG = InstantLooksGLView.class.getSimpleName();
	/** Oldest hair states are dropped beyond this count. */
	static final int MAX_HAIR_STATES = 10;

	public interface Delegate {
		void onRedrawStarted(InstantLooksGLView caller);
		void onRedrawFinished(InstantLooksGLView caller);
		void onApplyHairstyleStarted(InstantLooksGLView caller);
		void onApplyHairstyleFinished(InstantLooksGLView caller);
		void onHairStateSaved(InstantLooksGLView caller);
		void onLastHairStateRemoved(InstantLooksGLView caller);
	}

	Delegate mDelegate;
	ModelData mModel;
	LooksData mLook;
	/** The hairstyle's front image with its alpha image as the alpha channel. */
	Bitmap mHair;
	/**
	 * Products of the current look, in the look's order, filled in applyLook.
	 */
	final ProductRecord mRecord = new ProductRecord();
	/** Hair offset in photo pixels, added after the fit to the face points. */
	final PointF mHairOffset = new PointF();
	/**
	 * Offsets saved after each finished drag, oldest first.
	 */
	final ArrayList<PointF> mHairStates = new ArrayList<PointF>();
	final Paint mHairPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	boolean mShowHair = true;
	boolean mHairMoveEnabled;
	/**
	 * True from a finger going down until the drag ends; mHairMoved records whether the drag
	 * actually moved the hair.
	 */
	boolean mDraggingHair;
	boolean mHairMoved;
	/**
	 * Last touch in photo coordinates, so deltas stay in photo pixels at any zoom.
	 */
	final PointF mLastTouch = new PointF();

	public InstantLooksGLView(Context context) {
		super(context);
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	/**
	 * Shows the model's working bitmap, recomposed from its original.
	 */
	public void setModel(ModelData model) {
		mModel = model;
		compose();
	}

	public boolean isImageSet() {
		return mModel != null;
	}

	/**
	 * Drops the model, the look, its hair and products, and the hair states.
	 */
	public void resetForNewPhoto() {
		mModel = null;
		mLook = null;
		mHair = null;
		mRecord.clear();
		// The renderer keeps makeup of its own, so it is cleared here as well as the record.
		JNIHelper.getShared().clearMakeup();
		mHairOffset.set(0, 0);
		// Notifies the delegate only if there were states to drop.
		clearHairStates();
		setDisplayBitmap(null);
		requestRender();
	}

	/**
	 * Applies the look on the render thread: loads its hair (front_/alpha_ images from
	 * hairstylesDir, a file path or asset://), records its products, hands their makeup to the
	 * renderer and recomposes.
	 */
	public void setLook(final String hairstylesDir, final LooksData look) {
		// Started is reported on the calling thread before the work is posted; Finished comes from
		// the render thread after applyLook returns.
		if (mDelegate != null)
			mDelegate.onApplyHairstyleStarted(this);
		postOnRenderThread(new Runnable() {
			@Override
			public void run() {
				applyLook(hairstylesDir, look);
				if (mDelegate != null)
					mDelegate.onApplyHairstyleFinished(InstantLooksGLView.this);
			}
		});
	}

	void applyLook(String hairstylesDir, LooksData look) {
		mLook = look;
		HairstylesData hair = look.hairData;
		try {
			// On failure mHair stays null, and the look's makeup is still applied, only without
			// hair.
			mHair = loadHair(hairstylesDir + "/" + hair.front, hairstylesDir + "/" + hair.alpha);
		} catch (IOException e) {
			Log.e(TAG, "Failed to load hairstyle " + hair.HairStyleId, e);
			mHair = null;
		}
		// A new look starts at its fitted position, so old offsets and their saved states no
		// longer apply.
		mHairOffset.set(0, 0);
		clearHairStates();

		mRecord.clear();
		JNIHelper jni = JNIHelper.getShared();
		jni.clearMakeup();
		for (ProductUsageData usage : look.products) {
			ProductsData product = usage.product;
			// Every product is recorded, even one the renderer has no tool for.
			mRecord.add(product, usage.style, usage.location, usage.amount);
			MakeupData.ToolOptionPair pair = MakeupData.getToolOptionPair(product.category, usage.style, usage.location);
			// A negative tool means nothing matches this category, style and location, so nothing
			// is sent to the renderer.
			if (pair.tool < 0)
				continue;
			// amount, gloss and glitter are percentages
			MakeupData makeup = new MakeupData();
			makeup.option = pair.option;
			makeup.color = product.color;
			// For example, amount 60 gives intensity 0.6.
			makeup.intensity = usage.amount / 100f;
			makeup.gloss = product.gloss / 100f;
			makeup.glitter = product.glitter / 100f;
			jni.setMakeup(pair.tool, makeup);
		}
		compose();
	}

	/**
	 * The front image with the alpha image's grey level as its alpha.
	 */
	static Bitmap loadHair(String frontPath, String alphaPath) throws IOException {
		Bitmap front = BitmapUtils.decode(frontPath, Bitmap.Config.ARGB_8888, false, 0);
		Bitmap alpha = BitmapUtils.decode(alphaPath, Bitmap.Config.ARGB_8888, false, 0);
		// The alpha image is read with the front's width and height, so it must be at least that
		// large.
		int w = front.getWidth(), h = front.getHeight();
		int[] px = new int[w * h], mask = new int[w * h];
		front.getPixels(px, 0, w, 0, 0, w, h);
		alpha.getPixels(mask, 0, w, 0, 0, w, h);
		// The mask's green channel becomes the alpha byte and the front's RGB is kept: mask
		// 0xFF808080 with front 0xFF112233 gives 0x80112233.
		for (int i = 0; i < px.length; i++)
			px[i] = (Color.green(mask[i]) << 24) | (px[i] & 0xFFFFFF);
		return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
	}

	public ArrayList<ProductsData> getProductList() {
		return mRecord.getProductList();
	}

	public void showHair(boolean show) {
		mShowHair = show;
		compose();
	}

	/**
	 * When on, a one-finger drag moves the hair instead of panning.
	 */
	public void setHairMoveEnabled(boolean enabled) {
		mHairMoveEnabled = enabled;
		// Switching the mode either way ends any drag in progress, saving a state if that drag
		// moved the hair.
		endHairDrag();
	}

	public void updateJNIFacepoints() {
		// Flattened as x0, y0, x1, y1, ... in slot order; a model must be set.
		Vector2D[] pts = mModel.getFacePoints().getAllFacePoints();
		float[] xy = new float[pts.length * 2];
		for (int i = 0; i < pts.length; i++) {
			xy[2 * i] = pts[i].x;
			xy[2 * i + 1] = pts[i].y;
		}
		JNIHelper.getShared().setFacePoints(xy);
	}

	public void redraw() {
		if (mDelegate != null)
			mDelegate.onRedrawStarted(this);
		compose();
		if (mDelegate != null)
			mDelegate.onRedrawFinished(this);
	}

	/**
	 * Draws the photo and the hair as shown, at the original photo's size, into out.
	 */
	public void drawFinalBitmap(Bitmap out) {
		// Reads the original rather than the working bitmap, so the result does not depend on what
		// was last composed.
		drawPhotoAndHair(new Canvas(out));
	}

	/** Recomposes the working bitmap from the original photo and shows it. */
	void compose() {
		if (mModel == null)
			return;
		Bitmap working = mModel.getWorkingBitmap();
		// The original is drawn over the whole working bitmap first, so earlier hair positions are
		// painted over rather than piling up.
		drawPhotoAndHair(new Canvas(working));
		setDisplayBitmap(working);
		requestRender();
	}

	void drawPhotoAndHair(Canvas canvas) {
		canvas.drawBitmap(mModel.getOriginalBitmap(), 0, 0, null);
		if (mShowHair && mHair != null)
			canvas.drawBitmap(mHair, getHairMatrix(), mHairPaint);
	}

	/**
	 * Hair image to photo: the least-squares similarity (scale, rotation, shift) that takes the
	 * hairstyle's points (front image pixels; point i goes with face point slot i) onto the model's
	 * face points, then the hair offset.
	 */
	Matrix getHairMatrix() {
		Vector2D[] src = mLook.hairData.points;
		Vector2D[] dst = mModel.getFacePoints().getAllFacePoints();
		// Only the slots that both arrays have are paired.
		int n = Math.min(src.length, dst.length);
		float px = 0, py = 0, qx = 0, qy = 0;
		for (int i = 0; i < n; i++) {
			px += src[i].x; py += src[i].y;
			qx += dst[i].x; qy += dst[i].y;
		}
		px /= n; py /= n; qx /= n; qy /= n;
		// The centroids p and q come first. Then a sums the dot products and b the cross products
		// of the centred pairs, and d sums the source spread; c = a/d and s = b/d are the scale
		// times the cosine and sine of the rotation. For example, src (0,0),(2,0) onto dst
		// (10,10),(14,10) gives p=(1,0), q=(12,10), a=4, b=0, d=2, so c=2, s=0, and the shift
		// (10,10) maps (0,0) to (10,10).
		float a = 0, b = 0, d = 0;
		for (int i = 0; i < n; i++) {
			float ux = src[i].x - px, uy = src[i].y - py, vx = dst[i].x - qx, vy = dst[i].y - qy;
			a += ux * vx + uy * vy;
			b += ux * vy - uy * vx;
			d += ux * ux + uy * uy;
		}
		float c = a / d, s = b / d;
		Matrix m = new Matrix();
		// Row-major affine matrix: the shift moves the scaled and rotated source centroid onto q,
		// then adds the user's offset.
		m.setValues(new float[] {
				c, -s, qx - (c * px - s * py) + mHairOffset.x,
				s, c, qy - (s * px + c * py) + mHairOffset.y,
				0, 0, 1 });
		return m;
	}

	void saveHairState() {
		mHairStates.add(new PointF(mHairOffset.x, mHairOffset.y));
		// Past ten, the oldest state is dropped, so the list holds the last ten moves.
		if (mHairStates.size() > MAX_HAIR_STATES)
			mHairStates.remove(0);
		if (mDelegate != null)
			mDelegate.onHairStateSaved(this);
	}

	void clearHairStates() {
		if (mHairStates.isEmpty())
			return;
		mHairStates.clear();
		if (mDelegate != null)
			mDelegate.onLastHairStateRemoved(this);
	}

	/** A finished move saves a hair state. */
	void endHairDrag() {
		// A tap without movement saves nothing.
		if (mDraggingHair && mHairMoved)
			saveHairState();
		mDraggingHair = false;
		mHairMoved = false;
	}

	/** View point to content (photo) coordinates. */
	PointF toContent(float x, float y) {
		Matrix inverse = new Matrix();
		// Inverting the view's content matrix undoes the current pan and zoom.
		getContentMatrix().invert(inverse);
		float[] p = { x, y };
		inverse.mapPoints(p);
		return new PointF(p[0], p[1]);
	}

	/**
	 * With hair moving on, one-finger drags move the hair; the rest (pinch) goes to pan/zoom.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With hair moving off, or the hair hidden or not loaded, every touch goes to the base
		// view's pan and zoom.
		if (!mHairMoveEnabled || !mShowHair || mHair == null)
			return super.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDraggingHair = true;
				mLastTouch.set(toContent(event.getX(), event.getY()));
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDraggingHair && event.getPointerCount() == 1) {
					PointF p = toContent(event.getX(), event.getY());
					// The move is the change in photo coordinates since the last event: going from
					// (100,50) to (104,47) shifts the hair by (4,-3).
					mHairOffset.offset(p.x - mLastTouch.x, p.y - mLastTouch.y);
					mLastTouch.set(p);
					mHairMoved = true;
					compose();
					// Consumed without being passed on, so a one-finger hair drag never pans the
					// view.
					return true;
				}
				break;
			// A second finger ends the drag so the pinch goes to zoom; mDraggingHair stays false
			// until the next down, so the rest of that gesture never moves the hair.
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				endHairDrag();
				break;
		}
		// Down, up and pinch events still reach the base view so it can follow the gesture.
		super.onTouchEvent(event);
		return true;
	}

	@Override
	public void onSignal(Object sender, Comparable<?> id, Object[] args) {
		// the activity is going away: let the hair image go
		if (id.equals("onDestroy"))
			mHair = null;
	}
}
