/*
 * Static helpers for user feedback: a short toast from the application context, a titled message
 * with an OK button that just closes, and an exit question whose Yes finishes the given activity.
 * The dialogs are built on the activity, so it must still be running when they are shown.
 */
package com.selverel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.selverel.instantlooks.base.R;

public class DialogUtils {

	/**
	 * Uses the context held by AppKeys, so it can be called without an activity at hand.
	 */
	public static void makeToast(int messageId) {
		Toast.makeText(AppKeys.getContext(), messageId, Toast.LENGTH_SHORT).show();
	}

	/** A message with an OK button. */
	public static void showOk(Activity activity, int titleId, int messageId) {
		new AlertDialog.Builder(activity)
			.setTitle(titleId)
			.setMessage(messageId)
			.setPositiveButton(R.string.ok, null)
			.show();
	}

	/** Asks whether to leave; Yes finishes the activity. */
	public static void askExit(final Activity activity) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.app_name)
			.setMessage(R.string.dialog_exit_message)
			.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			})
			.setNegativeButton(R.string.dialog_no, null)
			.show();
	}
}
