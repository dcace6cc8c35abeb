/*
 * Stand-in for the Flurry analytics service: not the real service; nothing is sent anywhere.
 * Events go to the log and the last ones are kept in a list.
 */
package com.selverel.utils;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

public class Flurry {
	static final String TAG = "Flurry";
	static final int MAX_EVENTS = 100;
	/** The last events, oldest first, each as "event {params}". */
	public static final ArrayList<String> events = new ArrayList<String>();

	/** Starts the session for the activity. */
	public Flurry(Activity activity) {
		Log.d(TAG, "session started for " + activity.getClass().getSimpleName());
	}

	public static synchronized void logEvent(String event, Map<String, String> params) {
		String entry = event + " " + params;
		Log.d(TAG, entry);
		events.add(entry);
		if (events.size() > MAX_EVENTS) {
			events.remove(0);
		}
	}
}
