package com.selverel.libs.utils;

import android.os.Handler;
import android.os.Looper;

public class ThreadUtils {
	static Handler sMainHandler;

	/** A handler on the main (UI) thread. */
	public static synchronized Handler getMainHandler() {
		if (sMainHandler == null) {
			sMainHandler = new Handler(Looper.getMainLooper());
		}
		return sMainHandler;
	}

	public static boolean isUIThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}
}
