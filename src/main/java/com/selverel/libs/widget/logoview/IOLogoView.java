package com.selverel.libs.widget.logoview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.selverel.instantlooks.base.R;
import com.selverel.libs.utils.BitmapUtils;

import java.io.IOException;

/**
 * A full-screen logo laid over the activity's content while the app initialises. The delegate
 * hears of the first draw (the time to start initialising) and of the fade-out that
 * doneIniting() starts; at its end the logo removes itself.
 */
public class IOLogoView extends ImageView {
	static final String TAG = IOLogoView.class.getSimpleName();

	public interface Delegate {
		void onFirstDraw(IOLogoView ioLogo);
		void onFadeOutStart(IOLogoView ioLogo);
		void onFadeOutDone(IOLogoView ioLogo);
	}

	public Delegate delegate;

	/** root: the content view (a ViewGroup) the logo is added over; imagePath as for BitmapUtils.decode. */
	public IOLogoView(Activity activity, View root, String imagePath) {
		super(activity);
		setBackgroundColor(getResources().getColor(R.color.background_default));
		setScaleType(ScaleType.CENTER_INSIDE);
		try {
			setImageBitmap(BitmapUtils.decode(imagePath, Bitmap.Config.ARGB_8888, false, -1));
		} catch (IOException e) {
			Log.e(TAG, "Failed to load logo " + imagePath, e);
		}
		((ViewGroup) root).addView(this, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// The first frame's pre-draw posts onFirstDraw, so it runs once that frame is done and
		// after the delegate has been set.
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				getViewTreeObserver().removeOnPreDrawListener(this);
				post(new Runnable() {
					@Override
					public void run() {
						if (delegate != null) {
							delegate.onFirstDraw(IOLogoView.this);
						}
					}
				});
				return true;
			}
		});
	}

	/** Keeps the logo above every sibling, including views added later. */
	public void forceFront() {
		setTranslationZ(100);
		bringToFront();
	}

	/** Fades the logo out, then removes it. */
	public void doneIniting() {
		animate().alpha(0f).setDuration(500).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				if (delegate != null) {
					delegate.onFadeOutStart(IOLogoView.this);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				setVisibility(View.GONE);
				((ViewGroup) getParent()).removeView(IOLogoView.this);
				if (delegate != null) {
					delegate.onFadeOutDone(IOLogoView.this);
				}
			}
		});
	}
}
