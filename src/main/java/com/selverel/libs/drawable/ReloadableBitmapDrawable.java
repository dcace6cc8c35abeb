/*
 * Decodes its bitmap lazily inside draw() through a BitmapLoader, and lets the bitmap be dropped
 * and loaded again. makeScrollReloadable() adds a scroll listener that walks a view tree and drops
 * the bitmaps of image views with no visible part, including bitmaps nested in LayerDrawables. The
 * intrinsic size comes from the loader's full size, so the reported size stays the same whether or
 * not the bitmap is loaded.
 */
package com.selverel.libs.drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.selverel.libs.helper.BitmapLoader;
import com.selverel.libs.utils.BitmapUtils;

import java.io.IOException;
import java.util.WeakHashMap;

/**
 * A bitmap drawable that loads its bitmap when first drawn (png, jpg or svg through BitmapUtils,
 * or any BitmapLoader) and can drop it to be loaded again later. Its intrinsic size is the image's
 * full size; the bitmap, capped at maxPixelCount, is scaled into the bounds.
 */
public class ReloadableBitmapDrawable extends Drawable {
	static final String TAG = ReloadableBitmapDrawable.class.getSimpleName();

	/** Cap on the loaded bitmap's pixels, as in BitmapUtils.decode: 0 none, -n screen pixels / n. */
	public int maxPixelCount;

	BitmapLoader mLoader;
	Bitmap mBitmap;
	/**
	 * After an IOException, mFailed stops further load attempts until setLoader() is called again.
	 */
	boolean mFailed, mHasState, mPressed, mSelected;
	final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	/**
	 * The state paints start as copies of the main paint's flags; callers tune them through the
	 * getters.
	 */
	final Paint mPressPaint = new Paint(mPaint), mSelectPaint = new Paint(mPaint);

	static final WeakHashMap<View, ViewTreeObserver.OnScrollChangedListener> sScrollViews =
			new WeakHashMap<View, ViewTreeObserver.OnScrollChangedListener>();

	public ReloadableBitmapDrawable() {
	}

	public ReloadableBitmapDrawable(String path) {
		setLoader(new PathLoader(path));
	}

	public void setLoader(BitmapLoader loader) {
		mLoader = loader;
		// Dropping the old bitmap and clearing the failure flag makes the next draw try the new
		// loader.
		mBitmap = null;
		mFailed = false;
		invalidateSelf();
	}

	/** With state, the pressed and selected states draw with getPressPaint() / getSelectPaint(). */
	public void setHasState(boolean hasState) {
		mHasState = hasState;
	}

	public Paint getPressPaint() {
		return mPressPaint;
	}

	public Paint getSelectPaint() {
		return mSelectPaint;
	}

	/** Drops the bitmap; the next draw loads it again. */
	public void unload() {
		// Nothing is invalidated here: the bitmap loads again only when something else causes a
		// draw.
		mBitmap = null;
	}

	@Override
	public boolean isStateful() {
		return mHasState;
	}

	@Override
	protected boolean onStateChange(int[] state) {
		boolean pressed = false, selected = false;
		for (int s : state) {
			pressed |= s == android.R.attr.state_pressed;
			selected |= s == android.R.attr.state_selected;
		}
		boolean changed = pressed != mPressed || selected != mSelected;
		mPressed = pressed;
		mSelected = selected;
		if (changed) {
			invalidateSelf();
		}
		return changed;
	}

	@Override
	public int getIntrinsicWidth() {
		// Returns -1, the Drawable value for no intrinsic size, while no loader is set.
		return mLoader == null ? -1 : mLoader.getOriginalWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mLoader == null ? -1 : mLoader.getOriginalHeight();
	}

	@Override
	public void draw(Canvas canvas) {
		// Loading runs during draw(), on the drawing thread, using the cap as it stands at that
		// moment.
		if (mBitmap == null && mLoader != null && !mFailed) {
			try {
				mBitmap = mLoader.load(maxPixelCount);
			} catch (IOException e) {
				Log.e(TAG, "Failed to load bitmap", e);
				mFailed = true;
			}
		}
		if (mBitmap != null) {
			// Pressed takes precedence over selected; without state, the main paint is always
			// used.
			Paint p = mHasState && mPressed ? mPressPaint : mHasState && mSelected ? mSelectPaint : mPaint;
			// A null source rect scales the whole bitmap into the bounds, so a capped bitmap fills
			// the same area as a full one.
			canvas.drawBitmap(mBitmap, null, getBounds(), p);
		}
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		mPressPaint.setAlpha(alpha);
		mSelectPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	/**
	 * With enable, scrolling drops the bitmaps of the image views inside view that are scrolled
	 * out of sight (they load again when drawn); without, stops doing so.
	 */
	public static void makeScrollReloadable(final View view, boolean enable) {
		// Any earlier listener is removed first, so enabling twice leaves one listener, and
		// disabling works even when none was set.
		ViewTreeObserver.OnScrollChangedListener l = sScrollViews.remove(view);
		if (l != null) {
			view.getViewTreeObserver().removeOnScrollChangedListener(l);
		}
		if (enable) {
			l = new ViewTreeObserver.OnScrollChangedListener() {
				@Override
				public void onScrollChanged() {
					// One new Rect per scroll event is shared by the whole recursive walk.
					unloadHidden(view, new Rect());
				}
			};
			sScrollViews.put(view, l);
			view.getViewTreeObserver().addOnScrollChangedListener(l);
		}
	}

	static void unloadHidden(View v, Rect tmp) {
		if (v instanceof ImageView) {
			// getLocalVisibleRect() is false only when no part of the view is visible, so partly
			// shown images keep their bitmaps.
			if (!v.getLocalVisibleRect(tmp)) {
				unload(((ImageView) v).getDrawable());
			}
		} else if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				unloadHidden(g.getChildAt(i), tmp);
			}
		}
	}

	static void unload(Drawable d) {
		if (d instanceof ReloadableBitmapDrawable) {
			((ReloadableBitmapDrawable) d).unload();
		} else if (d instanceof LayerDrawable) {
			// Layers are searched as well, so a reloadable image under a ButtonDrawable overlay is
			// still freed.
			LayerDrawable ld = (LayerDrawable) d;
			for (int i = 0; i < ld.getNumberOfLayers(); i++) {
				unload(ld.getDrawable(i));
			}
		}
	}

	/** Loads an image path (asset://, file or http) through BitmapUtils. */
	static class PathLoader extends BitmapLoader {
		final String mPath;
		BitmapFactory.Options mBounds;

		PathLoader(String path) {
			mPath = path;
		}

		@Override
		public Bitmap load(int maxPixelCount) throws IOException {
			return BitmapUtils.decode(mPath, Bitmap.Config.ARGB_8888, false, maxPixelCount);
		}

		BitmapFactory.Options bounds() {
			// The bounds are decoded once and cached, so repeated size queries do not read the
			// image again.
			if (mBounds == null) {
				mBounds = BitmapUtils.decodeBounds(mPath);
			}
			return mBounds;
		}

		@Override
		public int getOriginalWidth() {
			return bounds().outWidth;
		}

		@Override
		public int getOriginalHeight() {
			return bounds().outHeight;
		}
	}
}
