/*
 * Stand-in for the AdMob banner service: not the real service; no ad is requested or shown.
 * It keeps the banner slot and counts the refreshes asked for.
 */
package com.selverel.utils;

import android.app.Activity;
import android.view.View;

public class AdmobUtils {
	/** Asks for real (not test) ads; the stand-in only keeps the flag. */
	public static boolean disableTesting;

	/** A banner in the view with this id. */
	public static AdViewWrapper createAd(Activity activity, int viewId) {
		return new AdViewWrapper(activity.findViewById(viewId));
	}

	public static class AdViewWrapper {
		public final View slot;
		/** How often a new ad was asked for. */
		public int refreshCount;

		AdViewWrapper(View slot) {
			this.slot = slot;
		}

		public void refreshAd() {
			refreshCount++;
		}
	}
}
