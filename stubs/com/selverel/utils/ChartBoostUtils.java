/*
 * Stand-in for the Chartboost interstitial ad service: not the real service; no ad is loaded or
 * shown. It keeps the registered locations and the ones an ad was asked for.
 */
package com.selverel.utils;

import android.app.Activity;

import java.util.ArrayList;

public class ChartBoostUtils {
	public static final ArrayList<String> registeredLocations = new ArrayList<String>();
	public static final ArrayList<String> shownLocations = new ArrayList<String>();

	public static void setupAd(Activity activity) {
		registeredLocations.clear();
		shownLocations.clear();
	}

	public static void registerLocation(String location) {
		registeredLocations.add(location);
	}

	/** Records the location; nothing is shown. */
	public static void showAd(String location) {
		shownLocations.add(location);
	}

	/** No ad is ever open, so a back press is never taken. */
	public static boolean tryOnBackPressed() {
		return false;
	}
}
