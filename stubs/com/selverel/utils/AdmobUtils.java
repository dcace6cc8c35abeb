/*
 * Stand-in for the AdMob banner service: not the real service; no ad is requested or shown.
 * It counts the refreshes asked for.
 */
package com.selverel.utils;

import android.app.Activity;

public class AdmobUtils {
	/** Asks for real (not test) ads; the stand-in only keeps the flag. */
	public static boolean disableTesting;

	/** A banner in the view with this id (the stand-in shows none). */
	public static AdViewWrapper createAd(Activity activity, int viewId) {
		return new AdViewWrapper();
	}

	public static class AdViewWrapper {
		/** How often a new ad was asked for. */
		public int refreshCount;

		public void refreshAd() {
			refreshCount++;
		}
	}
}
