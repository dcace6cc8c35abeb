/*
 * Builds Flurry analytics events: each public method names one event and passes its fields to
 * log(), which pairs them into a parameter map.
 */
package com.selverel.instantlooks.base.utils;

import com.selverel.utils.Flurry;

import java.util.HashMap;

/**
 * The app's analytics events, sent through Flurry.
 */
public class FlurryTracking {

	/** Logs event with the parameters given as key, value, key, value... */
	static void log(String event, String... keyValues) {
		// keyValues must hold an even count, because the loop reads pairs and a lone trailing key
		// would index past the array's end.
		HashMap<String, String> params = new HashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2) {
			params.put(keyValues[i], keyValues[i + 1]);
		}
		Flurry.logEvent(event, params);
	}

	public static void menuSelected(String menu, String item) {
		log("Menu Selected", "menu", menu, "item", item);
	}

	public static void shareOptionSelected(String option) {
		log("Share Option Selected", "option", option);
	}

	public static void newPhotoOptionSelected(String option) {
		log("New Photo Option Selected", "option", option);
	}

	public static void updateOptionSelected(String option) {
		log("Update Option Selected", "option", option);
	}

	public static void looksSelected(int lookId) {
		// The id is sent as text because the parameter map holds only strings.
		log("Looks Selected", "look_id", String.valueOf(lookId));
	}
}
