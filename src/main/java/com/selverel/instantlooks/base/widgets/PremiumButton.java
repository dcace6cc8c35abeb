/*
 * Shows an image button with an optional lock icon overlay, both inflated from the button_premium
 * layout as children 0 and 1. setImage layers the image, loaded from a path or given as a
 * drawable, under a highlight drawable, then setLockView shows or hides the lock and places it in
 * one cell of a 3x3 grid chosen by gravity. Taps on the inner button go to a
 * PremiumButton.OnClickListener together with the index from setIndex and the lock flag from the
 * latest setImage.
 */
package com.selverel.instantlooks.base.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selverel.instantlooks.base.R;
import com.selverel.instantlooks.base.utils.MemoryManager;
import com.selverel.libs.drawable.ButtonDrawable;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;
import com.selverel.libs.widget.GridImageView;

public class PremiumButton extends FrameLayout
{
    public static final String DEFAULT_LOCK_PATH = "asset://Layout/storestar.png";
    
    /**
     * Distinct from View.OnClickListener; it is set through the overload at the bottom of the
     * class.
     */
    public interface OnClickListener {
        public void onClick(PremiumButton caller, View viewClicked, int index, boolean isLocked);
    }
    
    OnClickListener listener;
    /**
     * -1 until setIndex is called; mLocked starts true, so a tap before any setImage reports the
     * button as locked.
     */
    int mIndex;
    boolean mLocked;
    
    public PremiumButton(Context context) {
        super(context);
        init();
    }

    public PremiumButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        
        // boilerplate code is in xml layout button_premium
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.button_premium, this);
        
        mLocked = true;
        mIndex = -1;
        
        ImageButton button = (ImageButton) getChildAt(0);
        // The inner button, not the frame, takes the taps; with no listener set they are ignored.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (PremiumButton.this.listener != null) {
                    PremiumButton.this.listener.onClick(PremiumButton.this, v, mIndex, mLocked);
                }
            }
        });
    }
    
    public void setImage(String imagePath, String lockPath, boolean isLocked, int overlayGravity) {
        
        // access to ImageButton
        ImageButton button = (ImageButton) getChildAt(0);
        button.setBackgroundColor(Color.TRANSPARENT);
        
        ReloadableBitmapDrawable mainDr = new ReloadableBitmapDrawable(imagePath);
        // The large-icon pixel cap bounds the decoded size of the main image.
        mainDr.maxPixelCount = MemoryManager.getPixelCountForLargeIcon();
        
        ButtonDrawable drOverlay = new ButtonDrawable();
        drOverlay.toColor = getResources().getColor(R.color.highlight_light);
        
        button.setImageDrawable(ButtonDrawable.layer(mainDr, drOverlay));
        setLockView(lockPath, isLocked, overlayGravity);
    }

    /**
     * Same as the path overload but takes the caller's drawable as is, with no pixel cap applied
     * here.
     */
    public void setImage(Drawable imageDrawable, String lockPath, boolean isLocked, int overlayGravity) {
        
        // access to ImageButton
        ImageButton button = (ImageButton) getChildAt(0);
        button.setBackgroundColor(Color.TRANSPARENT);

        ButtonDrawable drOverlay = new ButtonDrawable();
        drOverlay.toColor = getResources().getColor(R.color.highlight_light);
        
        button.setImageDrawable(ButtonDrawable.layer(imageDrawable, drOverlay));
        setLockView(lockPath, isLocked, overlayGravity);
    }
    
    private void setLockView(String lockPath, boolean isLocked, int overlayGravity) {
        // A null or empty lockPath both fall back to DEFAULT_LOCK_PATH.
        if (lockPath == null) {
            lockPath = DEFAULT_LOCK_PATH;
        } else if (lockPath.length() == 0) {
            lockPath = DEFAULT_LOCK_PATH;
        }
        
        mLocked = isLocked;
        GridImageView lockView = (GridImageView) getChildAt(1);
        if (mLocked) 
        {
            lockView.setVisibility(View.VISIBLE);
            
            ReloadableBitmapDrawable rDr = new ReloadableBitmapDrawable(lockPath);
            rDr.maxPixelCount = MemoryManager.getPixelCountForSmallIcon();
            lockView.setDrawable(rDr);
            // Every time a lock is shown this faint white background replaces any colour from
            // setOverlayColor, so setOverlayColor must be called after setImage to last.
            lockView.setBackgroundColor(getResources().getColor(R.color.background_white_faint));
            lockView.formatGrid(3,3);
            int row, col;
            
            // place the lock icon in the 3x3 grid cell matching the gravity
            if ((overlayGravity & Gravity.TOP) == Gravity.TOP) row = 0;
            else if ((overlayGravity & Gravity.BOTTOM) == Gravity.BOTTOM) row = 2;
            else row = 1;
            
            if ((overlayGravity & Gravity.LEFT) == Gravity.LEFT) col = 0;
            else if ((overlayGravity & Gravity.RIGHT) == Gravity.RIGHT) col = 2;
            else col = 1;
            
            // Example: TOP|RIGHT gives row 0, column 2, while Gravity.CENTER matches no edge flag
            // and gives row 1, column 1; TOP is tested before BOTTOM and LEFT before RIGHT.
            lockView.setDisplayIndices(row, col);
            
        } 
        else 
        {
            // GONE rather than INVISIBLE, so the hidden overlay takes no space in the frame.
            lockView.setVisibility(View.GONE);
        }
    }
    
    public void setScaleType(ImageView.ScaleType scaleType) {
        ImageButton button = (ImageButton) getChildAt(0);
        button.setScaleType(scaleType);
    }
    
    public void setIndex(int index) {
        mIndex = index;
    }
    
    /**
     * Colors the background behind the lock icon until the next setImage call shows a lock and
     * resets it.
     */
    public void setOverlayColor(int overlayColor) {
        LinearLayout lockContainer = (LinearLayout) getChildAt(1);
        lockContainer.setBackgroundColor(overlayColor);
    }
    
    /**
     * Overloads rather than overrides View.setOnClickListener; taps on the inner button reach only
     * this listener.
     */
    public void setOnClickListener(OnClickListener l) {
        listener = l;
    }
}
