// Stand-in for the Facebook sign-in and photo service: not the real service; nobody is signed in
// and nothing is uploaded. The photo picker is any app that answers ACTION_PICK for photo URLs
// under http://photos.example/ (the stub server serves them); its result data is the photo's URL.
package com.selverel.libs.facebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

public class FacebookHelper {
	static final String TAG = "FacebookHelper";
	static final String PHOTOS_URL = "http://photos.example/";

	/** Results of the pickers go on to the activity's listeners (NewPhotoManager). */
	public static final int REQUEST_FRIEND_PICKER = 0x0FB1;
	public static final int REQUEST_PHOTO_PICKER = 0x0FB2;
	/** The sign-in, whose result this helper would take; the stand-in never starts it. */
	static final int REQUEST_SIGN_IN = 0x0FB0;

	/** Starts the photo picker; the result's getDataString() is the photo's http:// URL. */
	public static void getPicture(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse(PHOTOS_URL));
		activity.startActivityForResult(intent, REQUEST_PHOTO_PICKER);
	}

	/** True when the result was this helper's own (the sign-in); false for any other code. */
	public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return requestCode == REQUEST_SIGN_IN;
	}

	/** Posts the photo; false here, as nobody is signed in. */
	public static boolean uploadPhoto(Activity activity, Bitmap photo, String message) {
		Log.d(TAG, "not signed in: photo not posted");
		return false;
	}
}
