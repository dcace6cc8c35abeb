/*
 * Hands out request codes from a static table keyed by strings built from class names. nextCode()
 * and the helper form share one table, registerWith() empties it when a new activity takes over,
 * and all of this runs under the class lock.
 */
package com.selverel.libs;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Request codes for startActivityForResult that do not clash between the objects that start
 * activities. A code is derived from the owner's class name and a number, so the same owner class
 * gets the same code again in a re-created activity, and a replayed result still matches.
 */
public class RequestCodes {
	/** Codes lie in [FIRST, FIRST + RANGE): clear of small fixed codes and within 16 bits. */
	static final int FIRST = 0x1000;
	static final int RANGE = 0x8000;

	static final HashMap<String, Integer> sCodes = new HashMap<String, Integer>();
	/**
	 * Held weakly, so this reference never keeps a finished activity alive.
	 */
	static WeakReference<Activity> sActivity = new WeakReference<Activity>(null);

	/** The code for request n of this owner. */
	public static int nextCode(Object owner, int n) {
		return codeFor(owner.getClass().getName() + "#" + n);
	}

	/** The code that a helper class uses for its one request on behalf of this owner. */
	public static int codeFor(Class<?> helper, Object owner) {
		return codeFor(helper.getName() + "@" + owner.getClass().getName());
	}

	/**
	 * Starts the table for this activity: codes of the owners of an earlier activity are dropped
	 * (they come out the same when their owners ask again).
	 */
	public static synchronized void registerWith(Activity activity) {
		if (sActivity.get() != activity) {
			sCodes.clear();
			sActivity = new WeakReference<Activity>(activity);
		}
	}

	static synchronized int codeFor(String key) {
		Integer code = sCodes.get(key);
		if (code == null) {
			// Masking off the sign bit keeps the remainder in [0, RANGE): a hash of 40000 gives
			// 40000 - 32768 = 7232, so the code is 4096 + 7232 = 11328.
			int c = (key.hashCode() & 0x7fffffff) % RANGE;
			// another key took this code: use the next free one
			while (sCodes.containsValue(FIRST + c)) {
				// Wraps to 0 past the top of the range.
				c = (c + 1) % RANGE;
			}
			code = FIRST + c;
			sCodes.put(key, code);
		}
		return code;
	}
}
