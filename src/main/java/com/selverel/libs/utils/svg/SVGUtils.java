/*
 * Gives simple entry points for SVG decoding that hand off to CaveRock, with variants that return
 * null instead of throwing.
 */
package com.selverel.libs.utils.svg;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.selverel.libs.utils.BitmapUtils;

import java.io.IOException;

public class SVGUtils {

	static final String TAG =  SVGUtils.class.getSimpleName();

	public static Drawable decode(String source) throws IOException {
		return CaveRock.decode(source);
	}
	
	/**
	 * Any IOException from decoding is swallowed, and the method returns null.
	 */
	public static Drawable easyDecode(String source) {
		Drawable d = null;
		try {
			d = decode(source);
		} catch(IOException e) {
		}
		return d;
	}
	
	/**
	 * Returns null for a non-positive size, a failed decode or an out-of-memory error during
	 * allocation; otherwise it returns a bitmap with the SVG scaled to fill it.
	 */
	public static Bitmap easyDecodeAsBitmap(String source, int width, int height, Bitmap.Config config) {
		if (width <= 0) {
			Log.w(TAG, "width must be greater than zero");
			return null;
		}
		
		if (height <= 0) {
			Log.w(TAG, "height must be greater than zero");
			return null;
		}

		Drawable svgImage = easyDecode(source);
		
		if (svgImage == null) {
			return null;
		}
		
		Bitmap bmp;
		try {
			bmp = BitmapUtils.createBitmap(
				width, 
				height, 
				config
			);
		} catch (OutOfMemoryError e) {
			Log.w(TAG, "Out of memory detected");
			return null;
		}
		
		Canvas c = new Canvas(bmp);
		
		// The drawable renders into its bounds, so setting them to the full bitmap makes the image
		// fill it.
		svgImage.setBounds(0,0,width,height);
		svgImage.draw(c);
		
		return bmp;
	}
	
	
}
