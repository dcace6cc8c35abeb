package com.selverel.utils;

import android.content.Context;

/**
 * Build-wide settings (which app store this build is for) and the application context.
 */
public class AppKeys {

	public enum AppStore { Google, Samsung, Amazon }

	static final AppKeys sShared = new AppKeys();
	static Context sContext;

	/** The store this build is published in. */
	public AppStore appStore = AppStore.Google;

	public static AppKeys getShared() {
		return sShared;
	}

	public static Context getContext() {
		return sContext;
	}

	/** Called by the Application class when the app starts. */
	public static void setContext(Context c) {
		sContext = c;
	}
}
