/*
 * Keeps the photo being edited: an untouched original, a same-sized working copy that edits draw
 * into, an optional facelift bitmap, face points, a scale and the model type. setBitmap must run
 * first because it creates the working bitmap and its canvas. It reuses the existing working
 * bitmap when the dimensions match, draws the original onto it and starts a fresh FacePoints.
 * resetWorkingBitmap later discards edits by drawing the original over the working copy again.
 */
package com.selverel.instantlooks.base.data;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import com.selverel.libs.utils.BitmapUtils;

public class ModelData {

    public enum Type {
        NONE, SELVEREL, USER
    }

    private static final String TAG = ModelData.class.getSimpleName();

    String bmpPath = null;
    Bitmap originalBmp = null; // preserves the original image data
    Bitmap workingBmp = null; // preserves the edit results
    Bitmap faceliftBmp = null;
    /**
     * Draws into workingBmp and stays null until setBitmap succeeds, so resetWorkingBitmap needs a
     * successful setBitmap first.
     */
    private Canvas workingBmpCanvas = null;

    float scale = 1.f;

    FacePoints facepoints = null;

    Type mModelType = Type.NONE;

    public void setBitmapPath(String bmpPath) {
        this.bmpPath = bmpPath;
    }

    public String getBitmapPath() {
        return bmpPath;
    }

    // reset everything, also used to set the orig bmp
    public boolean setBitmap(Bitmap bmp) {
        if (bmp == null) {
            throw new NullPointerException("Bitmap cannot be null");
        }
        // set the defaults
        originalBmp = bmp;
        // Cleared before allocation, so a failed setBitmap leaves no canvas or face points from
        // the previous image.
        workingBmpCanvas = null;
        facepoints = null;
        scale = 1.0f;

        int width = originalBmp.getWidth();
        int height = originalBmp.getHeight();

        // reinitialize only if the size has changed
        if (workingBmp == null 
           ||workingBmp.getWidth() != width
           ||workingBmp.getHeight() != height)
        {
            workingBmp = null;
            // On OutOfMemoryError the reference is dropped, a garbage collection is requested and
            // creation is tried once more. A second failure leaves workingBmp null, and the method
            // then returns false.
            try {
                // we create a working bmp that we can modify
                workingBmp = BitmapUtils.createBitmap(width, height, originalBmp.getConfig());
            } catch (OutOfMemoryError e) {
                workingBmp = null;
                System.gc();
                try {
                    workingBmp = BitmapUtils.createBitmap(width, height, originalBmp.getConfig());
                } catch (OutOfMemoryError e1) {
                    workingBmp = null;
                    System.gc();
                }
            }
        }

        if (workingBmp == null) {
            Log.e(TAG, "Failed to create working bitmap");
            return false;
        }

        // setup the canvas and copy the content
        workingBmpCanvas = new Canvas(workingBmp);
        // Copies the original into the working bitmap at 0,0, so edits start from the unmodified
        // image even when an older working bitmap was reused.
        workingBmpCanvas.drawBitmap(originalBmp, 0, 0, null);

        facepoints = new FacePoints();

        return true;
    }

    public void setFaceliftBitmap(Bitmap bmp) {
        faceliftBmp = bmp;
    }

    public void setModelType(Type type) {
        mModelType = type;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public Bitmap getFaceliftBitmap() {
        return faceliftBmp;
    }

    public Bitmap getOriginalBitmap() {
        return originalBmp;
    }

    public Bitmap getWorkingBitmap() {
        return workingBmp;
    }

    public Type getModelType() {
        return mModelType;
    }

    public FacePoints getFacePoints() {
        return facepoints;
    }

    public float  getScale() {
        return scale;
    }
    
    /**
     * This is float division, so a scale of 0 gives Infinity rather than an exception; a scale of
     * 0.5 gives 2.
     */
    public float getScaleInverse() {
        return 1.0f/scale;
    }

    // reset the working bitmap to the orig bitmap
    public void resetWorkingBitmap() {
        workingBmpCanvas.drawBitmap(originalBmp, 0, 0, null);
    }
}
