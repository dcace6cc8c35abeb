/*
 * Runs face feature detection off the UI thread by passing the first bitmap argument, with the
 * value 500, to MFClient's shared instance. It then hands the resulting int array to the delegate,
 * if one is set, in onPostExecute on the UI thread. execute needs at least one bitmap, and a
 * cancelled task only logs without notifying the delegate.
 */
package com.selverel.instantlooks.base.data;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.selverel.libs.net.MFClient;

/**
 *
 * AsyncTask that handles server side face detection.
 *
 */
public class MFServerFaceDetect extends AsyncTask<Bitmap, Void, int[]> {

    public interface Delegate {
        void onFacePointsDetected(MFServerFaceDetect task, int[] facePoints);
    }

    private final String TAG = "MFServerFaceDetect";

    Delegate delegate;

    public void setDelegate(Delegate del) {delegate = del;}
    
    @Override
    protected int[] doInBackground(Bitmap... bmpData) {
        return MFClient.getShared().featureDetect(bmpData[0], 500);
    }

    @Override
    protected void onPostExecute(int[] facePoints){
        if (delegate != null) {
            delegate.onFacePointsDetected(this, facePoints);
        }
    }

    @Override
    protected void onCancelled(final int[] result) {
        Log.d(TAG, "Task has been canceled.");
    }
}
