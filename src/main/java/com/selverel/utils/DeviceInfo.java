package com.selverel.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.StatFs;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.TypedValue;

/**
 * Screen, memory, storage and network facts about the device (through AppKeys' context).
 */
public class DeviceInfo {

	static DisplayMetrics metrics() {
		return AppKeys.getContext().getResources().getDisplayMetrics();
	}

	public static int getScreenWidth() {
		return metrics().widthPixels;
	}

	public static int getScreenHeight() {
		return metrics().heightPixels;
	}

	/** Pixels per centimetre. */
	public static double ppc() {
		return metrics().xdpi / 2.54;
	}

	public static int dpToPixels(float dp) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics()));
	}

	/** The app's heap limit in MB that the system suggests. */
	public static int getMemoryClass() {
		return ((ActivityManager)AppKeys.getContext().getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	/** The VM's heap limit in bytes. */
	public static long getMaxMemory() {
		return Runtime.getRuntime().maxMemory();
	}

	public static boolean isInternetConnected() {
		ConnectivityManager cm = (ConnectivityManager)AppKeys.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Free bytes on the storage that holds the app's external files. */
	public static long getAvailableExternalMemorySize() {
		StatFs fs = new StatFs(AppKeys.getContext().getExternalFilesDir(null).getPath());
		return fs.getAvailableBytes();
	}

	/** A size in bytes as text, e.g. "12 MB". */
	public static String formatSize(long size) {
		return Formatter.formatFileSize(AppKeys.getContext(), size);
	}
}
