/*
 * Displays an image cropped to a circle as a clickable button, with an optional star overlay that
 * marks it as locked. setImage() creates the child ImageView on first use, gives it a new drawable
 * whose loader decodes the file, crops a centered square and masks it to a circle, and then adds
 * or removes the lock. addLock() and removeLock() keep mLocked in step with the overlay. The click
 * listener receives that locked flag. RoundBitmapLoader reports its original size as the shorter
 * side, matching the square bitmap it returns.
 */
package com.selverel.instantlooks.base.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selverel.instantlooks.base.R;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.helper.BitmapLoader;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.libs.utils.ReopenableStream;
import com.selverel.libs.widget.GridImageView;

import java.io.IOException;

public class LooksImageButton extends FrameLayout {

	public interface OnClickListener
	{
		 /**
	     * Called when a LooksImageButton has been clicked.
	     *
	     * @param imageButton The LooksImageButton that was clicked.
	     * @param view The view that was clicked within the LooksImageButton.
	     * @param isPremium True if the button is currently locked.
	     */
	    void onClick(LooksImageButton imageButton, View view, boolean isPremium);
	};

    /**
     * Read when a click happens, so a listener swapped in by a later setImage() applies to the
     * existing image view.
     */
    OnClickListener mClickListener;

    ImageView mImageButton;
    GridImageView mPremiumOverlay;
	/**
	 * Becomes true in addLock() and false in removeLock(); it is passed to the listener as
	 * isPremium.
	 */
	boolean mLocked;
	
	public LooksImageButton(Context context)
	{
		super(context);
		init();
	}
	
	
	public LooksImageButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}
	
	private void init()
	{
		mLocked =false;
	}
	
	public void setImage(String path, boolean premium, OnClickListener listener)
	{
		// The image view is built once and reused by later calls, which only swap its drawable and
		// listener.
		if(mImageButton==null){
			mImageButton = new ImageView(this.getContext());
			mImageButton.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
			mImageButton.setBackgroundColor(0);
			mImageButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mImageButton.setPadding(0, 0, 0, 0);
			mImageButton.setOnClickListener(new View.OnClickListener() {
			    @Override
			    public void onClick (View v)
			    {
			        if (mClickListener != null)
			        mClickListener.onClick(LooksImageButton.this, v, mLocked);
			    }
			});
			
            // When setImage() runs before addLock(), the image is added first, so the overlay
            // added later draws on top of it.
            addView(mImageButton);   
		}		
	
		ReloadableBitmapDrawable imageDr = new ReloadableBitmapDrawable();
        imageDr.setLoader(new RoundBitmapLoader(path));
        imageDr.maxPixelCount = -2;
        imageDr.setHasState(true);
        // SRC_ATOP tints only pixels that are already opaque, so the pressed highlight stays
        // inside the circle.
        imageDr.getPressPaint().setColorFilter(
                new PorterDuffColorFilter(getResources().getColor(R.color.highlight_dark),
                        PorterDuff.Mode.SRC_ATOP));             
		mImageButton.setImageDrawable(imageDr);
		
		if (premium)
			addLock() ;
		else
		    removeLock();
		
		// Assigned after the drawable is set; a null listener makes clicks do nothing.
		mClickListener = listener;
		
	}
	
	public void addLock() 
	{
	    // The overlay view is created once at full size; later calls only replace its star
	    // drawable.
	    if(mPremiumOverlay == null)
		{
			mPremiumOverlay = new GridImageView(this.getContext());
			mPremiumOverlay.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
			mPremiumOverlay.formatGrid(4, 4);   
			addView(mPremiumOverlay);	
		}
		
		ReloadableBitmapDrawable dr = new ReloadableBitmapDrawable("asset://Layout/star.svg");
		dr.maxPixelCount = -2;
		mPremiumOverlay.setDrawable(dr);
		mPremiumOverlay.setDisplayIndices(0, 3);
		
	    mLocked = true; 
	}
	
	public void removeLock() 
	{
	    if(mPremiumOverlay != null)
	        mPremiumOverlay.setDrawable(null);
	    mLocked = false; 
	}
	
    public static class RoundBitmapLoader extends BitmapLoader {

        ReopenableStream rstream;
        BitmapFactory.Options options = null;
        Bitmap.Config config = null;
        Paint paint;

        public RoundBitmapLoader(String path) {
            super();
            // The constructor throws NullPointerException when no reopenable stream is created for
            // the path, so setImage() fails at once.
            rstream = ReopenableStream.createReopenable(path);
            if (rstream == null)
                throw new NullPointerException("rstream is null");
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.FILL);
        }

        @Override
        public Bitmap load(int maxPixelCount) throws IOException {

            Bitmap bmp = BitmapUtils.decode(rstream, config, false,
                    maxPixelCount);

            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int n = Math.min(w, h);

            // centered square of the source image
            Rect src = new Rect();
            // For a 300x200 bitmap, n = 200, so the source rect spans from (50,0) to (250,200).
            src.left = (w - n) / 2;
            src.top = (h - n) / 2;
            src.right = src.left + n;
            src.bottom = src.top + n;

            Rect dst = new Rect();
            dst.left = 0;
            dst.top = 0;
            dst.right = n;
            dst.bottom = n;

            Bitmap roundBmp = BitmapUtils.createBitmap(n, n,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(roundBmp);

            // draw a circle mask, then paint the image only inside it
            paint.setXfermode(null);
            // Clears the canvas to transparent, so corners outside the circle stay see-through.
            canvas.drawColor(0);
            canvas.drawCircle(dst.exactCenterX(), dst.exactCenterY(), n / 2.f, paint);
            // SRC_IN keeps image pixels only where the circle was already drawn.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bmp, src, dst, paint);
            return roundBmp;
        }

        public void decodeBounds() {
            // Bounds are decoded once and cached in options for both size getters.
            if (options == null)
                options = BitmapUtils.decodeBounds(rstream);
        }

        @Override
        public int getOriginalWidth() {
            decodeBounds();
            // Reports the shorter side for width and height because load() returns an n-by-n
            // square; e.g. 300x200 reports 200 for both.
            return Math.min(options.outWidth, options.outHeight);
        }

        @Override
        public int getOriginalHeight() {
            decodeBounds();
            return Math.min(options.outWidth, options.outHeight);
        }
    }

}
