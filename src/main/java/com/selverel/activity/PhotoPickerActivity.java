/*
 * Lists the png and jpg photos of one folder, sorted by name, into mFiles and shows them as a grid
 * of square thumbnails. A tap either returns that entry to the caller and closes, or, in delete
 * mode, removes the photo and lists the folder again. mFiles is the one list that both the adapter
 * and the click handler index by position. mThumbnails caches one decoded bitmap per entry until
 * the photo is deleted or the activity is destroyed. onCreate must set the adapter before calling
 * loadFileList, which notifies it.
 */
package com.selverel.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selverel.instantlooks.base.R;
import com.selverel.instantlooks.base.utils.MemoryManager;
import com.selverel.libs.utils.BitmapUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the photos of a folder in a grid and returns the tapped one as extra "selected_file".
 * Extra "is_model_photos" true: "input_directory" is an asset folder of model photos (the result
 * is an "asset://" URL); false: a folder of saved user photos (the result is a file path), which
 * the delete button lets the user remove together with their face-point .dat files.
 */
public class PhotoPickerActivity extends Activity {
	private static final String TAG = "PhotoPickerActivity";

	boolean mIsModelPhotos;
	String mDirectory;
	boolean mDeleteMode;
	final List<String> mFiles = new ArrayList<String>();
	/**
	 * Keyed by the same strings as mFiles; every bitmap put here is recycled on delete or in
	 * onDestroy, so none may be used after that.
	 */
	final Map<String, Bitmap> mThumbnails = new HashMap<String, Bitmap>();
	TextView mTitle;
	View mDeleteButton;
	GridView mGrid;
	BaseAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_photo_picker);
		mIsModelPhotos = getIntent().getBooleanExtra("is_model_photos", false);
		mDirectory = getIntent().getStringExtra("input_directory");

		mTitle = (TextView)findViewById(R.id.mpa_tv_title);
		findViewById(R.id.mpa_btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		mDeleteButton = findViewById(R.id.mpa_btn_delete);
		// Model photos are bundled assets and cannot be deleted; without the button, delete mode
		// is never entered for them, so deletePhoto only ever gets file paths.
		mDeleteButton.setVisibility(mIsModelPhotos ? View.GONE : View.VISIBLE);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDeleteMode(!mDeleteMode);
			}
		});

		mGrid = (GridView)findViewById(R.id.mpa_sbv_page);
		mAdapter = new ThumbnailAdapter();
		mGrid.setAdapter(mAdapter);
		mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position indexes mFiles directly, which holds because the adapter's count and
				// items come from the same list.
				String file = mFiles.get(position);
				if (mDeleteMode) {
					deletePhoto(file);
				} else {
					setResult(RESULT_OK, new Intent().putExtra("selected_file", file));
					finish();
				}
			}
		});
		// Sets the starting title and leaves the delete button unselected.
		setDeleteMode(false);
		loadFileList();
	}

	/** In delete mode a tap deletes the photo instead of picking it; the title says so. */
	void setDeleteMode(boolean deleteMode) {
		mDeleteMode = deleteMode;
		// The selected state shows the button as toggled on for as long as delete mode lasts.
		mDeleteButton.setSelected(deleteMode);
		if (deleteMode) {
			mTitle.setText(R.string.model_picker_confirm);
		} else {
			mTitle.setText(mIsModelPhotos ? R.string.default_models : R.string.private_models);
		}
	}

	/** Fills mFiles, sorted by name, with the png/jpg photos of the input directory. */
	void loadFileList() {
		// Cleared first so that a failed listing leaves an empty grid rather than stale entries.
		mFiles.clear();
		String[] names;
		if (mIsModelPhotos) {
			try {
				names = getAssets().list(mDirectory);
			} catch (IOException e) {
				Log.e(TAG, "Cannot list assets in " + mDirectory, e);
				names = null;
			}
		} else {
			// File.list returns null when the folder is missing or unreadable; the null check
			// below treats that like an empty folder.
			names = new File(mDirectory).list();
		}
		if (names != null) {
			// Sorting the raw names fixes the grid order with String ordering, which is
			// case-sensitive: for example, B.jpg comes before a.png.
			Arrays.sort(names);
			for (String name : names) {
				// Lower-casing lets IMG.JPG match too; other extensions, including the .dat
				// face-point files, are skipped.
				String lower = name.toLowerCase();
				if (lower.endsWith(".png") || lower.endsWith(".jpg")) {
					mFiles.add(mIsModelPhotos ? "asset://" + mDirectory + "/" + name
							: new File(mDirectory, name).getPath());
				}
			}
		}
		mAdapter.notifyDataSetChanged();
	}

	/** Deletes a user photo and the .dat that holds its face points, then refreshes the grid. */
	void deletePhoto(String path) {
		new File(path).delete();
		// Every listed path ends in .png or .jpg, so lastIndexOf finds the dot; photo.jpg becomes
		// photo.dat.
		new File(path.substring(0, path.lastIndexOf('.')) + ".dat").delete();
		// The cached thumbnail is dropped and freed before relisting, so the map holds no bitmap
		// for a file no longer shown.
		Bitmap thumb = mThumbnails.remove(path);
		if (thumb != null) {
			thumb.recycle();
		}
		loadFileList();
		// With nothing left to delete, the mode is turned off so the title returns to the folder's
		// normal title.
		if (mFiles.isEmpty()) {
			setDeleteMode(false);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases every cached thumbnail's pixels; the grid must not draw them afterwards.
		for (Bitmap b : mThumbnails.values()) {
			b.recycle();
		}
		mThumbnails.clear();
	}

	/** Square cells showing each photo decoded at small-icon size (decoded once, then cached). */
	class ThumbnailAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mFiles.size();
		}

		@Override
		public Object getItem(int position) {
			return mFiles.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView view = (ImageView)convertView;
			if (view == null) {
				view = new ImageView(PhotoPickerActivity.this);
				view.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			// A height equal to the column width makes each cell square; it is set on every bind,
			// for recycled views too.
			view.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, mGrid.getColumnWidth()));
			String file = mFiles.get(position);
			Bitmap thumb = mThumbnails.get(file);
			// A failed decode is not cached, so the cell gets no bitmap now and decoding is tried
			// again the next time it is bound.
			if (thumb == null) {
				try {
					// RGB_565 stores two bytes per pixel instead of the four of ARGB_8888.
					thumb = BitmapUtils.decode(file, Bitmap.Config.RGB_565, false,
							MemoryManager.getPixelCountForSmallIcon());
					mThumbnails.put(file, thumb);
				} catch (IOException e) {
					Log.e(TAG, "Cannot decode " + file, e);
				}
			}
			view.setImageBitmap(thumb);
			return view;
		}
	}
}
