/*
 * Wraps one LoadingDrawable in an ImageView and forwards the block time, block count, shape and
 * start calls to it.
 */
package com.selverel.instantlooks.base.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selverel.instantlooks.base.drawable.LoadingDrawable;

/**
 * An ImageView showing a LoadingDrawable.
 */
public class LoadingImageView extends ImageView {

	/**
	 * Created with the view and set as its image in the constructor, so the forwarding methods
	 * never see a null drawable.
	 */
	final LoadingDrawable mDrawable = new LoadingDrawable();

	public LoadingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setImageDrawable(mDrawable);
	}

	public void setBlockTime(long ms) {
		mDrawable.setBlockTime(ms);
	}

	public void setNumberOfBlocks(int n) {
		mDrawable.setNumberOfBlocks(n);
	}

	public void setShape(LoadingDrawable.EShape shape) {
		mDrawable.setShape(shape);
	}

	public void start() {
		mDrawable.start();
	}
}
