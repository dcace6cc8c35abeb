/*
 * Hides how a bitmap is produced, so a drawable can load it again, and reports the full image size
 * used as the intrinsic size.
 */
package com.selverel.libs.helper;

import android.graphics.Bitmap;

import java.io.IOException;

/**
 * Loads a bitmap on demand (for ReloadableBitmapDrawable), and tells its size without loading it.
 */
public abstract class BitmapLoader {

	/** Loads the bitmap; maxPixelCount as in BitmapUtils.decode (0 no cap, -n screen pixels / n). */
	public abstract Bitmap load(int maxPixelCount) throws IOException;

	/** Width of the full-size image, as load() would give it without a pixel cap. */
	public abstract int getOriginalWidth();

	/**
	 * Height counterpart of getOriginalWidth().
	 */
	public abstract int getOriginalHeight();
}
