/*
 * Turns the delegate's bitmaps into files and hands them to other apps through intents. save
 * writes one numbered JPEG to the public pictures folder. email and share write into the external
 * cache directory and send file URIs, while facebook uploads without writing a file. The three
 * cached results (mSavedFile, mEmailUris, mShareUri) make repeat calls reuse what was already
 * written, so callers must call resetSaves whenever the image changes, or the old files are sent
 * again.
 */
package com.selverel.libs.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;

import com.selverel.instantlooks.base.R;
import com.selverel.libs.facebook.FacebookHelper;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.FilePaths;

import java.io.File;
import java.util.ArrayList;

/**
 * Shares the delegate's image: saves it to the pictures folder, mails it, hands it to any app that
 * takes images, or posts it to Facebook. Written files are reused until resetSaves().
 */
public class ImageSharer {

	public interface Delegate {
		/** The image to share; null when it cannot be made (the delegate tells the user). */
		Bitmap getShareBitmap(ImageSharer caller);

		/** The images to attach to an email; null when they cannot be made. */
		ArrayList<Bitmap> getShareBitmaps(ImageSharer caller);
	}

	final String mAppName;
	final Activity mActivity;
	final Delegate mDelegate;
	/**
	 * Decides both which delegate method email calls and whether ACTION_SEND or
	 * ACTION_SEND_MULTIPLE is used.
	 */
	boolean mAllowMultipleAttachments = true;

	/**
	 * Each cache is set only after a successful write, so a failed attempt is retried on the next
	 * call.
	 */
	File mSavedFile;
	ArrayList<Uri> mEmailUris;
	Uri mShareUri;

	public ImageSharer(String appName, Activity activity, Delegate delegate) {
		mAppName = appName;
		mActivity = activity;
		mDelegate = delegate;
	}

	/** When off, emails carry only the shared image (ACTION_SEND). */
	public void setAllowMultipleAttachments(boolean allow) {
		mAllowMultipleAttachments = allow;
	}

	/** The next call writes its files anew (the image has changed). */
	public void resetSaves() {
		mSavedFile = null;
		mEmailUris = null;
		mShareUri = null;
	}

	/** Writes the image to the public pictures folder and tells the media scanner. */
	public void save() {
		// A second save of the same image only shows a toast instead of writing a duplicate file.
		if (mSavedFile != null) {
			DialogUtils.makeToast(R.string.toast_already_saved);
			return;
		}
		Bitmap bmp = mDelegate.getShareBitmap(this);
		if (bmp == null) {
			return;
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		dir.mkdirs();
		// Spaces in the app name become underscores to form the file-name prefix; FilePaths
		// supplies the next free name in the folder.
		File file = new File(dir, FilePaths.getNextAvailableFilename(dir, mAppName.replace(' ', '_') + "_") + ".jpg");
		if (!BitmapUtils.saveBitmap(bmp, file)) {
			DialogUtils.makeToast(R.string.picture_error);
			return;
		}
		mSavedFile = file;
		// The scan makes the new file known to the media store; no completion callback is used.
		MediaScannerConnection.scanFile(mActivity, new String[] { file.getAbsolutePath() }, new String[] { "image/jpeg" }, null);
		DialogUtils.makeToast(R.string.save_image);
	}

	/** Opens an email app with the images attached; tells the user when there is no email app. */
	public void email(String subject, String htmlBody) {
		Intent mailto = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		// The check uses the same bare mailto intent that is later set as the selector, so the
		// dialog appears exactly when no app could take the email.
		if (mailto.resolveActivity(mActivity.getPackageManager()) == null) {
			DialogUtils.showOk(mActivity, R.string.dialogok_noemail_title, R.string.dialogok_noemail_message);
			return;
		}
		if (mEmailUris == null) {
			ArrayList<Bitmap> images;
			if (mAllowMultipleAttachments) {
				images = mDelegate.getShareBitmaps(this);
			} else {
				Bitmap bmp = mDelegate.getShareBitmap(this);
				// In single-attachment mode the one share bitmap is wrapped in a list, so the
				// writing loop below serves both cases.
				images = bmp == null ? null : new ArrayList<Bitmap>(java.util.Collections.singletonList(bmp));
			}
			if (images == null) {
				return;
			}
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (int i = 0; i < images.size(); i++) {
				// Files are named by index, so each email overwrites the cache files of the
				// previous one. Any failed write aborts without caching a partial list.
				Uri uri = writeShareFile(images.get(i), "email_" + i + ".jpg");
				if (uri == null) {
					return;
				}
				uris.add(uri);
			}
			mEmailUris = uris;
		}
		Intent intent = new Intent(mAllowMultipleAttachments ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(htmlBody));
		if (mAllowMultipleAttachments) {
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mEmailUris);
		} else {
			// In single mode the list was built from one bitmap, so its first URI is the whole
			// attachment.
			intent.putExtra(Intent.EXTRA_STREAM, mEmailUris.get(0));
		}
		// Lets the receiving app read the file URIs it is handed.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// only email apps take it
		intent.setSelector(mailto);
		mActivity.startActivity(intent);
	}

	/** Lets the user pick any app that takes an image. */
	public void share() {
		// The share file is written once and reused until resetSaves.
		if (mShareUri == null) {
			Bitmap bmp = mDelegate.getShareBitmap(this);
			if (bmp == null) {
				return;
			}
			mShareUri = writeShareFile(bmp, "share.jpg");
			if (mShareUri == null) {
				return;
			}
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, mShareUri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.share)));
	}

	/** Posts the image with the message to Facebook. */
	public void facebook(String message) {
		// Facebook posting asks the delegate for a fresh bitmap each time; nothing is cached.
		Bitmap bmp = mDelegate.getShareBitmap(this);
		if (bmp == null) {
			return;
		}
		if (FacebookHelper.uploadPhoto(mActivity, bmp, message)) {
			DialogUtils.makeToast(R.string.image_posted_to_facebook);
		} else {
			DialogUtils.showOk(mActivity, R.string.dialogok_facebook_error_title, R.string.facebook_upload_fail);
		}
	}

	/** Writes the image to the app's external cache directory; null (after telling the user) on failure. */
	Uri writeShareFile(Bitmap bmp, String name) {
		// Share files use fixed names in the external cache directory, so a later write with the
		// same name replaces the earlier file.
		File file = new File(mActivity.getExternalCacheDir(), name);
		if (!BitmapUtils.saveBitmap(bmp, file)) {
			DialogUtils.makeToast(R.string.picture_error);
			return null;
		}
		return Uri.fromFile(file);
	}
}
