/*
 * Shows an overlay with an animated block indicator and an optional caption while work runs,
 * fading it in and out. Calls to show() are counted, so nested tasks keep the overlay up until the
 * last matching hide(). showFull() turns on a separate full mode with a faint dark background,
 * which is not counted and wins over counted captions until hideFull(). The delegate hears when
 * the fade-out begins, and touches are consumed while loading.
 */
package com.selverel.instantlooks.base.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selverel.instantlooks.base.R;
import com.selverel.instantlooks.base.drawable.LoadingDrawable;
import com.selverel.libs.utils.FontUtils;
import com.selverel.utils.DeviceInfo;

public class LoadingLayout extends RelativeLayout
{
	static private String TAG = LoadingLayout.class.getSimpleName();
	
	public interface Delegate {
		public abstract void onLoadingFinished(LoadingLayout layout);
	}

	/**
	 * May be null; when set, it is told as the fade-out starts.
	 */
	Delegate delegate;

	LoadingImageView mImage;
	TextView mText;
	/**
	 * Kept so hideFull() can restore the counted caption after full mode overwrote it.
	 */
	int mTextIdBackup;
	Animation mAnimFadeIn;
	Animation mAnimFadeOut;
	
	/**
	 * Number of show() calls not yet matched by hide(); hide() clamps it at zero.
	 */
	int mCounter;
	boolean mIsFull;

	public LoadingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		init();
	}
	
	private void init() {
		
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(R.layout.layout_loading, this);
		
		mAnimFadeIn  = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
		mAnimFadeIn.setAnimationListener(new Animation.AnimationListener() {
			
			public void onAnimationStart(Animation animation) {
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			// The layout becomes VISIBLE only once the fade-in ends; the fade-out listener makes
			// it INVISIBLE again at its end.
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.VISIBLE);
			}
		});
		
		mAnimFadeOut  = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
		mAnimFadeOut.setAnimationListener(new Animation.AnimationListener() {
			
			// Fires at the start of the fade-out, so the delegate runs before the layout actually
			// disappears.
			public void onAnimationStart(Animation animation) {
				if (delegate != null)
					delegate.onLoadingFinished(LoadingLayout.this);
			}
			
			public void onAnimationRepeat(Animation animation) {
			}
			
			public void onAnimationEnd(Animation animation) {
				setVisibility(View.INVISIBLE);
				// Clears the caption so a later show() without text starts empty.
				mText.setText("");
			}
		});

		double width = DeviceInfo.getScreenWidth();
		double ppc =  DeviceInfo.ppc();
		// The text size is the smaller of two limits, in pixels; e.g. width 1080 and ppc 80 give
		// min(37.8, 32) = 32 px.
		float size = (float)Math.min(0.035*width, 0.4*ppc);
		
		mText = (TextView) this.findViewById(R.id.loading_text);
		mText.setTypeface(FontUtils.getRobotoBlackTypeFace());
		mText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		
		mImage = (LoadingImageView) this.findViewById(R.id.loading_image);
		mImage.setBlockTime(150L);
		mImage.setNumberOfBlocks(6);
		mImage.setShape(LoadingDrawable.EShape.RECTANGLE);
		
		mCounter = 0;
		// Starts hidden; after this, only the animation listeners change visibility.
		setVisibility(View.INVISIBLE);
	}
	
	public void setDelegate (Delegate d)
	{
		delegate = d;
	}
	
	public void show(){
		show(0);
	}
	
	public void show(int stringId) {
		
		// Stored even in full mode, where the caption is not changed, so hideFull() can show it
		// later.
		mTextIdBackup = stringId;
		
		// a string id of 0 means no text
		if (! mIsFull)
			mText.setText(stringId == 0 ? "" : getResources().getText(stringId));
		
		// Only the first outstanding show starts the animation; e.g. show, show, hide leaves the
		// counter at 1 and the overlay up.
		if (!mIsFull && mCounter == 0) { // 0 means, text is off
			startAnimation(mAnimFadeIn);
			mImage.start();
		}
		mCounter++;
	}
	
	public void showFull() {
		showFull(0);
	}
	
	public void showFull(int stringId) {
		
		// Full mode always replaces the caption and leaves mCounter untouched.
		mText.setText(stringId == 0 ? "" : getResources().getText(stringId));
		setBackgroundColor(getResources().getColor(R.color.background_black_faint));
		
		if (!mIsFull && mCounter == 0) { // 0 means, text is off
			startAnimation(mAnimFadeIn);
			mImage.start();
		}
		mIsFull = true;
	}
	
	public void hide() {
		
		mCounter--;
		
		// When the count reaches zero in full mode, nothing fades here; hideFull() fades it out
		// later.
		if (mCounter == 0) {
			if (!mIsFull)
				startAnimation(mAnimFadeOut);
		} else if (mCounter < 0) {
			// An unmatched hide() resets the counter to zero instead of letting it go negative.
			Log.d(TAG,"Extra hide() call?");
			mCounter = 0;
		}
		
	}
	
	public void hideFull() {
	
		if (!mIsFull) {
			Log.d(TAG,"Extra hideFull() call?");
			return;
		}
		
		mIsFull = false;
		setBackgroundColor(getResources().getColor(R.color.background_clear));
		
		// If counted shows remain, the overlay stays and gets back their caption; otherwise it
		// fades out.
		if (mCounter > 0)
			mText.setText(mTextIdBackup == 0 ? "" : getResources().getText(mTextIdBackup));
		else
			startAnimation(mAnimFadeOut);
		
	}
	
	public boolean isLoading() 
	{
		return mCounter>0 || mIsFull;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true consumes the touch so views beneath get nothing while loading; false lets
		// touches pass through.
		return isLoading();
	}
	
}
