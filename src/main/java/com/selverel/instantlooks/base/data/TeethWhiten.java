package com.selverel.instantlooks.base.data;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.selverel.libs.utils.BitmapUtils;

/**
 * Helps put teeth texture on the teeth while not modifying the lips etc.
 */
public class TeethWhiten {

    RectF mTeethRegion;
    Bitmap mTeethMask;
    Path mInnerLipPath;
    Matrix mOffsetMatrix;
    Paint mBlurPaint;
    /**
     * If current mask in use needs updating
     */
    boolean mRequireUpdate;

    /**
     * 
     * Default constructor
     * 
     */
    public TeethWhiten() {
        // instantiate all objects needed in this class
        mTeethRegion = new RectF();
        mInnerLipPath = new Path();
        mOffsetMatrix = new Matrix();
        mBlurPaint = new Paint();
        mBlurPaint.setColor(0xFFFFFFFF);
        mRequireUpdate = true;
    }

    /**
     * gets the teeth mask
     * 
     * @return teeth mask, null if the mask is not valid
     */
    public Bitmap getTeethMask(FacePoints fps) {
        // The flag is cleared even when no mask was built, so an old or null mask is returned
        // until requestMaskUpdate.
        if (mRequireUpdate) {
            updateTeethMask(fps);
            mRequireUpdate = false;
        }
        return mTeethMask;
    }

    /**
     * gets the teeth region object
     * 
     * @return the teeth region rect
     */
    public RectF getTeethRegionRect() {
        return mTeethRegion;
    }

    /**
     * requests the mask to be updated
     */
    public void requestMaskUpdate () {
        mRequireUpdate = true;
    }
    
    /**
     * update the mTeethMask, based on current face points
     * 
     * @param fps face points the mask is built from
     * @return true if the mask was updated
     */
    private boolean updateTeethMask(FacePoints fps) {
        // The mask is null until the first successful update. A closed mouth or an empty box keeps
        // the previous mask.
        boolean updated = false;
        
        // check if mouth is open here to prevent computation
        if (fps.getIsMouthOpen()) {
            // get inner lip box         
            fps.getInnerLipBox(mTeethRegion);
            
            // truncate the region rect to whole pixels
            mTeethRegion.left = (int)mTeethRegion.left;
            mTeethRegion.top = (int)mTeethRegion.top;
            mTeethRegion.right = (int)mTeethRegion.right;
            mTeethRegion.bottom = (int)mTeethRegion.bottom;

            // get the width and height
            int width = (int)mTeethRegion.width();
            int height = (int)mTeethRegion.height();

            // do not update in case the values are zero
            if (width > 0 && height > 0) {

                // create the mask bitmap
                mTeethMask = BitmapUtils.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mTeethMask);
                
                // get the path representing the boundary of inner lip
                fps.getInnerLipPath(mInnerLipPath);
                
                // offset the path by the translation translate by the region top-left corner
                // we do this since the bitmap will be rendered at the corner point
                mOffsetMatrix.reset();
                // The translation is applied to the path in place.
                mOffsetMatrix.setTranslate(-mTeethRegion.left, -mTeethRegion.top);
                mInnerLipPath.transform(mOffsetMatrix);

                // draw the inner lip path with an inner blur onto the mask
                float blurRadius = Math.min(width, height)/8.f;
                mBlurPaint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.INNER));
                canvas.drawPath(mInnerLipPath, mBlurPaint);
                
                updated = true;
            }
        }
        return updated;
    }

}
