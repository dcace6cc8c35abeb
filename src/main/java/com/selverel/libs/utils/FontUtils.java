/*
 * Loads the Roboto Black font from the app's assets through the shared application context on
 * first use. It keeps the font in a static field, so later calls return the same Typeface.
 */
package com.selverel.libs.utils;

import android.graphics.Typeface;

import com.selverel.utils.AppKeys;

public class FontUtils {
	static Typeface sRobotoBlack;

	/** Roboto Black from the app's assets, loaded once. */
	public static Typeface getRobotoBlackTypeFace() {
		if (sRobotoBlack == null) {
			sRobotoBlack = Typeface.createFromAsset(AppKeys.getContext().getAssets(), "fonts/Roboto-Black.ttf");
		}
		return sRobotoBlack;
	}
}
