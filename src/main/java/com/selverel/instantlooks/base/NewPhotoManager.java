/*
 * Offers the user a dialog of photo sources (saved user photos, bundled models, gallery, camera,
 * Facebook), launches the chosen picker and turns what comes back into a Bitmap for a Delegate.
 * Results arrive as "onActivityResult" signals from the activity's SignalManager; onSignal unpacks
 * them and onActivityResult matches the request code against each source. Gallery results come
 * back later through OnFileObtained. Arbitrary paths and URLs are decoded by decodeFileForBitmap,
 * picker files by decodeFileForModel, both capped by MemoryManager's pixel budget. The static
 * saveUserModel writes the PNG and .dat pair that the "My Photo" option later lists.
 */
package com.selverel.instantlooks.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.selverel.activity.PhotoPickerActivity;
import com.selverel.instantlooks.base.data.ModelData;
import com.selverel.instantlooks.base.utils.DialogOptions;
import com.selverel.instantlooks.base.utils.FlurryTracking;
import com.selverel.instantlooks.base.utils.MemoryManager;
import com.selverel.libs.PhoneCameraHelper;
import com.selverel.libs.RequestCodes;
import com.selverel.libs.facebook.FacebookHelper;
import com.selverel.libs.signal.SignalActivity;
import com.selverel.libs.signal.SignalManager;
import com.selverel.libs.utils.BitmapUtils;
import com.selverel.utils.AppKeys;
import com.selverel.utils.DeviceInfo;
import com.selverel.utils.DialogUtils;
import com.selverel.utils.FilePaths;
import com.selverel.utils.GalleryUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.acra.ACRA;
import org.apache.commons.io.IOUtils;

/**
 * Handles everything required to get a bitmap from the user.
 * This includes showing an option dialog, executing a chosen option,
 * and decoding the chosen image.
 */
public class NewPhotoManager implements SignalManager.SignalListener, GalleryUtils.OnFileObtainedListener {
	final static String TAG = NewPhotoManager.class.getSimpleName();
	final static private String SAVE_DIRECTORY = "user_photos";
	final static private String KEYWORD_MODEL = "model";
	/**
	 * Request codes come from RequestCodes keyed to this instance with offsets 0 and 1;
	 * onActivityResult compares incoming codes against them.
	 */
	final private int PICK_MODEL = RequestCodes.nextCode(this, 0);
	final private int PICK_MYPHOTO = RequestCodes.nextCode(this, 1);
	/**
	 * Held weakly so the manager does not keep the activity alive; getActivity returns null once
	 * the activity has been collected.
	 */
	WeakReference<Activity> mActivityRef;
	
	/**
	 * The inheriting activity should implement something to be notified
	 * when these events occur.
	 */
	public interface Delegate {
		/**
		 * url is the file path for model and "My Photo" picks and null for camera, gallery and
		 * Facebook; image_type is USER, SELVEREL or NONE to match.
		 */
		public void onBitmapSelected(NewPhotoManager manager, Bitmap bmp, String url, ModelData.Type image_type);
		
		/**
		 * Called when a request that this manager started returns without a usable bitmap.
		 */
		public void onBadPhotoSelected(NewPhotoManager manager);
	}
	
	private Delegate delegate;

	
	/**
	 * boolean used to track if we have launched an intent expecting a file name
	 * to be returned.  
	 */
	boolean mGettingPhoto;
	
    /**
     * Created by startCamera and set back to null after getBitmap has read the camera result.
     */
    PhoneCameraHelper mPhoneCamera;
	
	/**
	 * Both arguments are required. Registering with the activity's signals is what routes activity
	 * results to onSignal.
	 */
	public NewPhotoManager(SignalActivity activity, Delegate del) {
		if (activity == null) {
			throw new NullPointerException("activity cannot be null.");
		}
		
		if (del == null) {
			throw new NullPointerException("delegate cannot be null.");
		}
		
		mActivityRef = new WeakReference<Activity>(activity);

		delegate = del;
		
		
		activity.getSignals().registerAll(this);
		
		mGettingPhoto = false;
	}
	
	private Activity getActivity() { return mActivityRef == null ? null : mActivityRef.get(); }

	
	
	
	/**
	 * Directory in memory (SDcard) where the user can save the
	 * captured photos. This directory will be checked when
	 * looking for images to display in the "My Photo" option.
	 * 
	 * @return the save directory, or null if it is not a valid directory
	 */
	public static File getSaveDirectory() {
		// mkdir creates only the last level, so if the parent is missing the directory stays
		// absent and isDirectory returns false. That check also returns null when a plain file
		// already has this name.
		File saveDir = new File(FilePaths.getDefaultSaveDirectory(), SAVE_DIRECTORY);
		
		if (!saveDir.exists()) {
			saveDir.mkdir();
		}
		
		if (!saveDir.isDirectory()) {
			saveDir = null;
		}
			
		return saveDir;
	}
	


	/**
	 * Builds the option list on every call. "My Photo" is offered first, and only when saved
	 * images exist. Cancel is always last and has no branch, so it only dismisses the dialog. For
	 * example, with no saved photos on the Samsung store the items are model, gallery, camera,
	 * cancel.
	 */
	public void askNewPhotoOption() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		ArrayList<String> arrayBuilder = new ArrayList<String>();
		if (containsUserPhoto()) {
			arrayBuilder.add(DialogOptions.myPhoto());
		}
		
		arrayBuilder.add(DialogOptions.model());
		arrayBuilder.add(DialogOptions.gallery());
		arrayBuilder.add(DialogOptions.camera());
		
		// No facebook option for the Samsung store build
		if (AppKeys.getShared().appStore != AppKeys.AppStore.Samsung) {
			arrayBuilder.add(DialogOptions.facebook());
		}
		arrayBuilder.add(DialogOptions.cancel());
		final String[] items = arrayBuilder.toArray(new String[arrayBuilder.size()]);
		
		
		
		builder
			.setTitle(R.string.dialog_new_photo_title)
			.setItems(items, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dispatch compares labels, not positions, because positions shift when "My
					// Photo" or Facebook is left out.
					String whichStr = items[which];
					if (whichStr.equals(DialogOptions.myPhoto())) { 
						startMyPhoto();
					}
					else if (whichStr.equals(DialogOptions.model())) { 
						startModel();
					}
					else if (whichStr.equals(DialogOptions.gallery())) { 
						startGallery();
					}
					else if (whichStr.equals(DialogOptions.camera())) { 
						startCamera();
					}
					else if (whichStr.equals(DialogOptions.facebook())) { 
						startFacebook();
					}
	
					// Runs for every choice, Cancel included.
					FlurryTracking.newPhotoOptionSelected(whichStr);
				}
			});
		builder.show();
	}

	
	/** 
	 * Checks the save directory and returns true if it contains any images.
	 */
	private boolean containsUserPhoto() {
		// listFiles returns null on an I/O error, and that case counts as no photos, the same as
		// an empty directory.
		boolean contains_photo = false;
		
		File dir = getSaveDirectory();
		File[] files = null;
		if (dir == null) {
			Log.d(TAG, "Could not find a valid save directory");
		}
		else {
			files = dir.listFiles(new FilePaths.ImageFilter());
			if ( files != null && files.length != 0) {
				contains_photo = true;
			}
		}
		
		return contains_photo;
	}

	
	public boolean isGettingPhoto() {
		return mGettingPhoto;
	}

	
	
	private boolean isInternetRequired(String path) {
		return(path.contains("http://") || path.contains("https://") || path.contains("ftp://"));
	}
	
	/**
	 * Give it a file name and it will give back a bitmap to the delegate.
	 * This file name can be either online or on the SD card.
	 */
	private void decodeFileForBitmap(final String file_name) {
		// Checks run in order: an empty name, then a network path with no connection, then the
		// decode. An IOException shows a dialog, leaves bmp null and so also reaches
		// handleBadPhotoSelected. An OutOfMemoryError shrinks the MemoryManager and records the
		// failure, with no retry.
		Bitmap bmp = null;
		if (TextUtils.isEmpty(file_name)) {
			DialogUtils.showOk(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message);
			handleBadPhotoSelected();
		}
		else if (isInternetRequired(file_name) && !DeviceInfo.isInternetConnected()) {
			DialogUtils.showOk(getActivity(), R.string.dialogok_needinternet_photo_title, R.string.dialogok_needinternet_photo_message);
			handleBadPhotoSelected();
		}
		else {
			// The pixel budget caps how large the decoded bitmap may be.
			int current_pixels = MemoryManager.getPixelCountForPhoto();
			try {
				bmp = PhoneCameraHelper.decodeFileForIP(file_name, current_pixels);
			} catch (IOException e) {
				DialogUtils.showOk(getActivity(), R.string.dialogok_bad_photo_title, R.string.dialogok_bad_photo_message);
				reportHandledSilentException(e);
			} catch (OutOfMemoryError e) {
				DialogUtils.showOk(getActivity(), R.string.dialogok_nomem_photo_title, R.string.dialogok_nomem_photo_message);
				reportHandledSilentException(e);
				
				// trim the MemoryManager
				MemoryManager.reduceForLowMemory();
				

				MemoryManager.onOutOfMemoryDetected(true);
			}
			
			if (bmp == null) {
				handleBadPhotoSelected();
			}
			else {
				// The url is null and the type NONE because this image is not a stored model.
				delegate.onBitmapSelected(this, bmp, null, ModelData.Type.NONE);
			}
		}
	}
	
	/**
	 * For model photo selections.
	 */
	private void decodeFileForModel(String filename_path, ModelData.Type type) {
		// An IOException is swallowed and leaves bmp null. An OutOfMemoryError trims memory and
		// retries once with a changed pixel budget. A second failure throws for SELVEREL and is a
		// bad photo for USER.
		Bitmap bmp = null;
		int current_pixels = MemoryManager.getPixelCountForPhoto();
		try {
			bmp = BitmapUtils.decode(filename_path, Bitmap.Config.ARGB_8888, true, current_pixels);
		} catch (IOException e) {
		} catch (OutOfMemoryError e) {
			bmp = null;
			
			
			MemoryManager.reduceForLowMemory();
			MemoryManager.onOutOfMemoryDetected(true);
			
			
			// half or double
			if (current_pixels < 0) {
				current_pixels *= 2;
			}
			else {
				current_pixels /= 2;
			}
			
			// try again
			try {
				bmp = BitmapUtils.decode(filename_path, Bitmap.Config.ARGB_8888, true, current_pixels);
			} catch (IOException e1) {
			} catch (OutOfMemoryError e1) {
				bmp = null;
				MemoryManager.onOutOfMemoryDetected(true);
				// A SELVEREL model that cannot be decoded is fatal. The error is rethrown with the
				// path and memory state instead of being reported as a bad photo.
				if (type.equals(ModelData.Type.SELVEREL)) {
					String error = "MDFC - Device out of memory. Failed to decode model image." 
							+ filename_path + " " + MemoryManager.getMemoryInfo();
					throw new OutOfMemoryError(error);
				}
			}
		}
		
		if (bmp == null) {
			// For USER photos a failed decode ends in onBadPhotoSelected. For SELVEREL models it
			// throws.
			if (type.equals(ModelData.Type.SELVEREL)) {
				String error = "Could not load model image: " + filename_path;
				throw new RuntimeException(error);
			}
			
			handleBadPhotoSelected();
		}
		else {
			// Unlike decodeFileForBitmap, this passes the path and type through to the delegate.
			delegate.onBitmapSelected(this, bmp, filename_path, type);
		}
	}
	
	/**
	 * mGettingPhoto is cleared for any result, including codes this manager does not own. Each
	 * matched branch returns on success. A cancelled result or a failed camera decode falls
	 * through to the end, where pick_requested turns it into a bad-photo callback.
	 */
	void onActivityResult(int requestCode, int result_code, Intent data) {
		mGettingPhoto = false;
		
		boolean pick_requested = false;
		if (requestCode == PICK_MYPHOTO) {
			pick_requested = true;
			Log.d(TAG, "Request code is for MyPhoto.");
			if (result_code == Activity.RESULT_OK) {

				// On RESULT_OK the Intent is dereferenced directly, so the picker must return data
				// with the "selected_file" extra.
				String selected_filename = data.getStringExtra("selected_file");
				decodeFileForModel(selected_filename, ModelData.Type.USER);
			
				return;
			}
		}
		
		if (requestCode == PICK_MODEL) {
			pick_requested = true;
			Log.d(TAG, "Request code is for Model.");
			if (result_code == Activity.RESULT_OK) {

				String selected_filename = data.getStringExtra("selected_file");
				
				decodeFileForModel(selected_filename, ModelData.Type.SELVEREL);
			
				return;
			}
		}


		if (requestCode == PhoneCameraHelper.getRequestCode(this)) {
			pick_requested = true;
			Log.d(TAG, "Request code is for camera.");
			if (result_code == Activity.RESULT_OK) {
				// If no helper exists, a fresh one is built so getBitmap can still read the
				// result.
				if (mPhoneCamera == null) {
					mPhoneCamera = new PhoneCameraHelper(this);
				}
				
				Bitmap bmp = mPhoneCamera.getBitmap(getActivity(), requestCode, result_code, data);
				mPhoneCamera = null;
				if (bmp != null) {
					delegate.onBitmapSelected(this, bmp, null, ModelData.Type.NONE);
					return;
				}
				
				// After this dialog, control continues to the end of the method, where
				// handleBadPhotoSelected is also called.
				DialogUtils.showOk(getActivity(), R.string.dialogok_camera_fail_title, R.string.dialogok_camera_fail_message);
			}
		}

		// GalleryUtils resolves the file and later calls OnFileObtained. Any bad-photo handling
		// happens there, in decodeFileForBitmap, not here.
		if (requestCode == GalleryUtils.getRequestCode(getActivity(), this)) {
			pick_requested = true;
			Log.d(TAG, "Request code is for gallery.");
			if (result_code == Activity.RESULT_OK) {
				GalleryUtils gallery = new GalleryUtils(getActivity(), this);
				gallery.start(requestCode, result_code, data, this);
				
				return;
			}
		}
		
		// A friend-picker result never carries a photo, so it always ends in onBadPhotoSelected.
		if (requestCode == FacebookHelper.REQUEST_FRIEND_PICKER) {
			pick_requested = true;
			Log.d(TAG, "Request code is for facebook - friend picker - no photo selected");
		}

		if (requestCode == FacebookHelper.REQUEST_PHOTO_PICKER) {
			pick_requested = true;
			Log.d(TAG, "Request code is for facebook - photo picker");
			if (result_code == Activity.RESULT_OK) {
				// The data string may be an http URL, which is why decodeFileForBitmap checks
				// connectivity first.
				String file_name = data.getDataString();
				decodeFileForBitmap(file_name);
				
				
				return;
			}
		}
		
		// The request was ours but no photo came back
		if (pick_requested) {
			handleBadPhotoSelected();
		}
	}
	
	
	private void handleBadPhotoSelected() {
		delegate.onBadPhotoSelected(this);
	}

	
	/**
	 * Signals each will send back an Intent result with a specific request code and
	 * result code. This will listen for them, and then determine which option was
	 * just taken care of so the delegate can be told what image was just selected.
	 */
	@Override
	public void onSignal(Object sender, Comparable<?> id, Object[] args) {
		
		// Only "onActivityResult" is handled. Its args are the request code, the result code and
		// the Intent, in that order.
		if (id.equals("onActivityResult")) {
			
			int request_code = SignalManager.toInt(args[0]);
			int result_code = SignalManager.toInt(args[1]);
			Intent data = (Intent) args[2];
			
			onActivityResult(request_code, result_code, data);
		}
	}


	/**
	 * Method that is called when the gallery is used to receive a photo.
	 */
	@Override
	public void OnFileObtained(String fileName) {
		decodeFileForBitmap(fileName);	
	}

	public static void reportHandledSilentException(Throwable e) {
		// The "handled" tag is attached only for this one report and removed afterwards, so later
		// reports are not marked.
		ACRA.getErrorReporter().putCustomData("handled", "true");
		ACRA.getErrorReporter().handleSilentException(e);
		ACRA.getErrorReporter().removeCustomData("handled");	
	}
	
	
	
	
	
	
	public static boolean saveUserModel(ModelData model_data) {
		// Saves to the default save directory, with files named after the "model" keyword.
		return saveUserModel(model_data, getSaveDirectory(), KEYWORD_MODEL);
	}
	
	
	/**
	 * Returns false without touching disk unless the model, its face points, an existing directory
	 * and a non-empty keyword are all present. A new model (no bitmap path) gets its original
	 * bitmap written under the next free keyword-based name. A model saved before reuses its PNG
	 * name, which must still exist. The .dat file shares the PNG's stem.
	 */
	public static boolean saveUserModel(ModelData model_data, File directory, String keyword) {
		boolean saved = false;
		
		if (model_data != null
				&& model_data.getFacePoints() != null
				
				&& directory != null
				&& directory.isDirectory()
				
				&& !TextUtils.isEmpty(keyword)) {

			File png_file = null;
			
			// saved starts true and each later step can only clear it. The .dat is still written
			// after a PNG failure.
			saved = true;

			String png_filename;
			String bitmap_path = model_data.getBitmapPath();

			if (TextUtils.isEmpty(bitmap_path)) {
				
				String next_filename =
						FilePaths.getNextAvailableFilename(directory, keyword);
				png_filename = next_filename + ".png";
				png_file = new File(directory, png_filename);

				saved = BitmapUtils.saveBitmap(model_data.getOriginalBitmap(), png_file);
				if (!saved) {
					Log.e(TAG, "Failed to save original bitmap");
				}
			}
			else {
				// For example, a bitmap_path ending in model3.png reuses model3.png, and the data
				// goes to model3.dat in the same directory.
				png_filename = FilePaths.getBaseName(bitmap_path);
				png_filename = FilePaths.removeExtension(png_filename);
				png_filename += ".png";
				png_file = new File(directory, png_filename);

				if (!png_file.isFile()) {
					Log.e(TAG, "Model data was previously saved but could not find bitmap file. (user deleted the phone?)");
					saved = false;
				}
			}


			// save the fitting data
			String dat_filename = FilePaths.removeExtension(png_filename);
			dat_filename += ".dat";
			File dat_file = new File(directory, dat_filename);

			FileOutputStream fs = null;
			try {
				fs = new FileOutputStream(dat_file);
				DataOutputStream out = new DataOutputStream(fs);

				model_data.getFacePoints().saveUserModel(out, model_data.getScale());
				// The stream is closed and set to null so closeQuietly in finally does nothing on
				// success but still closes it after an exception.
				fs.close();
				fs = null;		
			} catch (IOException e) {
				e.printStackTrace();
				saved = false;
			} finally {
				IOUtils.closeQuietly(fs);
			}

			if (saved) {
				Log.d(TAG, "Successfully saved user model");
				bitmap_path = png_file.getAbsolutePath();
				// On success the model is pointed at the PNG, so the next save takes the reuse
				// branch.
				model_data.setBitmapPath(bitmap_path);
			}
			else {
				Log.d(TAG, "Something went wrong during saving. The files are suspected to be in unstable state. Deleting all.");
				// On failure both files are deleted, including a PNG written by an earlier
				// successful save.
				png_file.delete();
				dat_file.delete();	
			}
		}
		
		return saved;
	}

	void startGallery() {
		GalleryUtils.startGalleryIntent(getActivity(), this);
		mGettingPhoto = true;
	}


	void startCamera() {
		mPhoneCamera = new PhoneCameraHelper(this);
		// The flag is true only if takePhoto reports that the camera was launched.
		mGettingPhoto = mPhoneCamera.takePhoto(getActivity());
	}

	public void startDefaultModel() {
		// The bundled asset is decoded as SELVEREL, so a failed decode throws instead of reporting
		// a bad photo.
		String defaultModel = "asset://libs/Models/model3.jpg"; 
		decodeFileForModel(defaultModel, ModelData.Type.SELVEREL);
	}

	void startFacebook() {
		// With no connection only a dialog is shown, and mGettingPhoto stays unchanged.
		if (!DeviceInfo.isInternetConnected()){
			DialogUtils.showOk(getActivity(), R.string.dialogok_nointernet_title, R.string.dialogok_nointernet_message);
		}
		else{
			FacebookHelper.getPicture(getActivity());
			mGettingPhoto = true;
		}
	}

	void startModel() {
		// Models use this relative directory with is_model_photos true, while startMyPhoto passes
		// the absolute save directory with false.
		String dir = "libs/Models"; 
		Activity activity = getActivity();
		Intent intent = new Intent(activity, PhotoPickerActivity.class);
		intent.putExtra("is_model_photos", true);
		intent.putExtra("input_directory", dir);
		activity.startActivityForResult(intent, PICK_MODEL);
		mGettingPhoto = true;		
	}

	void startMyPhoto() {
		File dir = getSaveDirectory();
		// Without a save directory this returns silently. No picker starts and the delegate gets
		// no callback.
		if (dir == null) {
			Log.d(TAG, "Could not find a valid save directory");
			return;
		}

		Activity activity = getActivity();
		Intent intent = new Intent(activity, PhotoPickerActivity.class);
		intent.putExtra("is_model_photos", false);
		intent.putExtra("input_directory", dir.getPath());
		activity.startActivityForResult(intent, PICK_MYPHOTO);
		mGettingPhoto = true;
		
	}
}
