package com.selverel.libs.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.libs.drawable.ReloadableBitmapDrawable;

/**
 * A button made of an image over a text label; pressed and selected states tint both.
 */
public class LabelledImageButton extends LinearLayout {

	final ImageView mImage;
	final TextView mText;

	public LabelledImageButton(Context context) {
		super(context);
		setOrientation(VERTICAL);
		mImage = new ImageView(context);
		mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		addView(mImage, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		mText = new TextView(context);
		mText.setSingleLine();
		addView(mText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/** Loads the image lazily, capped at maxPixels, tinted with pressColor / selectColor in those states. */
	public void setImage(String path, int maxPixels, int pressColor, int selectColor) {
		ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable(path);
		dr.maxPixelCount = maxPixels;
		dr.setHasState(true);
		dr.getPressPaint().setColorFilter(new PorterDuffColorFilter(pressColor, PorterDuff.Mode.SRC_ATOP));
		dr.getSelectPaint().setColorFilter(new PorterDuffColorFilter(selectColor, PorterDuff.Mode.SRC_ATOP));
		mImage.setImageDrawable(dr);
	}

	public void setImagePadding(int left, int top, int right, int bottom) {
		mImage.setPadding(left, top, right, bottom);
	}

	public void setText(String text, int gravity) {
		mText.setText(text);
		mText.setGravity(gravity);
	}

	public void setTextColors(int normal, int pressed, int selected) {
		mText.setTextColor(new ColorStateList(new int[][] {
				{ android.R.attr.state_pressed }, { android.R.attr.state_selected }, {} },
				new int[] { pressed, selected, normal }));
	}
}
