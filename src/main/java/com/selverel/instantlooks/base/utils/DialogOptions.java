/*
 * Returns the localized texts of the dialog choices, each read anew from the application context
 * through AppKeys, so a caller can match a picked text against them with equals.
 */
package com.selverel.instantlooks.base.utils;

import com.selverel.instantlooks.base.R;
import com.selverel.utils.AppKeys;

/**
 * The texts of the choices in the photo and share dialogs (callers compare a picked text with
 * these to know which one it was).
 */
public class DialogOptions {
	/**
	 * Looks the string up on every call instead of caching it, so each result follows the
	 * context's current resources.
	 */
	static String text(int id) {
		return AppKeys.getContext().getString(id);
	}

	public static String myPhoto() { return text(R.string.dialog_myphoto); }
	public static String model() { return text(R.string.dialog_model); }
	public static String gallery() { return text(R.string.dialog_gallery); }
	public static String camera() { return text(R.string.dialog_camera); }
	public static String facebook() { return text(R.string.dialog_facebook); }
	public static String email() { return text(R.string.dialog_email); }
	public static String other() { return text(R.string.dialog_other); }
	public static String cancel() { return text(R.string.dialog_cancel); }
}
