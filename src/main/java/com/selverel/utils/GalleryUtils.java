/*
 * Lets the user choose an image with an ACTION_GET_CONTENT chooser and brings the result back as a
 * local file. startGalleryIntent starts the pick with a request code, and the activity's result is
 * then passed to start(), which checks that same code before copying. The copy goes through the
 * content resolver into one fixed file in the cache directory, and the listener gets its path or
 * null.
 */
package com.selverel.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.selverel.libs.RequestCodes;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Picks an image with the gallery (any app that gives image content) and copies it to a file.
 */
public class GalleryUtils {
	static final String TAG = GalleryUtils.class.getSimpleName();
	/**
	 * One fixed name, so each pick overwrites the previous copy.
	 */
	static final String PICKED_FILE = "gallery_photo";

	public interface OnFileObtainedListener {
		/** The path of the copied image; null when there is none. */
		void OnFileObtained(String path);
	}

	final Activity mActivity;
	final Object mOwner;

	public GalleryUtils(Activity activity, Object owner) {
		mActivity = activity;
		mOwner = owner;
	}

	public static void startGalleryIntent(Activity activity, Object owner) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, getRequestCode(activity, owner));
	}

	/**
	 * Both the starting call and start() compute the code this way, which is how start()
	 * recognises its own result.
	 */
	public static int getRequestCode(Activity activity, Object owner) {
		return RequestCodes.codeFor(GalleryUtils.class, owner);
	}

	/** Copies the picked image to a file in the app's cache directory, then tells the listener. */
	public void start(int requestCode, int resultCode, Intent data, OnFileObtainedListener listener) {
		String path = null;
		Uri uri = data == null ? null : data.getData();
		// Any other request code, a cancel, or a result without a URI leaves path null.
		if (requestCode == getRequestCode(mActivity, mOwner) && resultCode == Activity.RESULT_OK && uri != null) {
			File file = new File(mActivity.getCacheDir(), PICKED_FILE);
			InputStream in = null;
			OutputStream out = null;
			try {
				in = mActivity.getContentResolver().openInputStream(uri);
				out = new FileOutputStream(file);
				IOUtils.copy(in, out);
				// Closing inside try means a failed last write is logged and path stays null.
				out.close();
				out = null;
				path = file.getAbsolutePath();
			} catch (IOException e) {
				Log.w(TAG, "Could not copy " + uri, e);
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}
		}
		// Called in every case, on the caller's thread, null included.
		listener.OnFileObtained(path);
	}
}
