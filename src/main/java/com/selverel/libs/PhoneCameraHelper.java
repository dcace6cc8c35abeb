/*
 * Runs one camera round trip. takePhoto() clears a fixed file in the app's external Pictures
 * folder, hands its Uri to the camera app and starts it under a code from RequestCodes.
 * getBitmap() later checks that code and the result, then decodes the same file. Because the code
 * and the file both come from class names and a constant, a new helper for the same owner class
 * can handle a result after re-creation.
 */
package com.selverel.libs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.selverel.libs.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;

/**
 * Takes a photo with the phone's camera app into a file and decodes it. The file name is fixed,
 * so a helper created anew for a result (after the activity was re-created) finds the photo.
 */
public class PhoneCameraHelper {
	static final String TAG = PhoneCameraHelper.class.getSimpleName();
	static final String PHOTO_FILE = "camera_photo.jpg";
	/** Photos are decoded at most at the screen's pixel count. */
	static final int PHOTO_PIXELS = -1;

	final Object mOwner;

	public PhoneCameraHelper(Object owner) {
		mOwner = owner;
	}

	/** The request code of the owner's camera request. */
	public static int getRequestCode(Object owner) {
		// Depends on the owner's class, not on the instance, so a re-created owner of the same
		// class gets the same code.
		return RequestCodes.codeFor(PhoneCameraHelper.class, owner);
	}

	/** Starts the camera app; false when no app can take a photo. */
	public boolean takePhoto(Activity activity) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// A null from resolveActivity() means no installed activity handles the capture intent, so
		// the intent is not started.
		if (intent.resolveActivity(activity.getPackageManager()) == null) {
			Log.w(TAG, "No camera app found");
			return false;
		}
		File photo = getPhotoFile(activity);
		// so an old photo is never taken for the new one
		photo.delete();
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
		activity.startActivityForResult(intent, getRequestCode(mOwner));
		return true;
	}

	/** The photo taken for this result, or null when there is none or it cannot be decoded. */
	public Bitmap getBitmap(Activity activity, int requestCode, int resultCode, Intent data) {
		// Results of other requests and cancelled captures give null, so a caller can pass every
		// result through here.
		if (requestCode != getRequestCode(mOwner) || resultCode != Activity.RESULT_OK) {
			return null;
		}
		File photo = getPhotoFile(activity);
		if (!photo.isFile()) {
			Log.w(TAG, "Camera wrote no photo to " + photo);
			return null;
		}
		try {
			return decodeFileForIP(photo.getAbsolutePath(), PHOTO_PIXELS);
		} catch (IOException e) {
			Log.w(TAG, "Could not decode the photo", e);
			return null;
		}
	}

	/** A mutable ARGB_8888 bitmap for image processing, at most pixels big (see BitmapUtils). */
	public static Bitmap decodeFileForIP(String pathOrUrl, int pixels) throws IOException {
		return BitmapUtils.decode(pathOrUrl, Bitmap.Config.ARGB_8888, true, pixels);
	}

	static File getPhotoFile(Context context) {
		return new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), PHOTO_FILE);
	}
}
