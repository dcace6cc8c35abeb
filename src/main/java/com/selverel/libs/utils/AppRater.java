/*
 * Keeps a launch counter, the time of the first counted launch and a disabled flag in private
 * preferences. appLaunched is called once per launch, and once both thresholds are met it shows a
 * dialog. Its buttons either disable the prompt for good or reset the count and the start time.
 * Until one of them is chosen nothing resets, so the dialog returns on every later launch.
 */
package com.selverel.libs.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.selverel.instantlooks.base.R;

/**
 * Asks the user to rate the app once it has been launched often enough over enough days.
 */
public class AppRater {
	static final String PREFS_NAME = "apprater";
	static final String KEY_DISABLED = "disabled";
	static final String KEY_LAUNCHES = "launch_count";
	static final String KEY_FIRST_LAUNCH = "first_launch";
	static final int DAYS_UNTIL_PROMPT = 3;
	static final int LAUNCHES_UNTIL_PROMPT = 7;
	/**
	 * Milliseconds in a day, 24 * 60 * 60 * 1000 = 86,400,000, computed as a long.
	 */
	static final long DAY_MS = 24L * 60 * 60 * 1000;

	final Activity mActivity;
	final SharedPreferences mPrefs;

	public AppRater(Activity activity) {
		mActivity = activity;
		mPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/** Counts this launch; shows the rate dialog when both the launch and the day counts are reached. */
	public void appLaunched() {
		if (mPrefs.getBoolean(KEY_DISABLED, false)) {
			return;
		}
		long now = System.currentTimeMillis();
		long first = mPrefs.getLong(KEY_FIRST_LAUNCH, 0);
		// A stored 0 means no launch has been counted yet, so this launch starts the day count.
		if (first == 0) {
			first = now;
		}
		int launches = mPrefs.getInt(KEY_LAUNCHES, 0) + 1;
		// The count and the start time are saved before deciding, so every launch is recorded even
		// when the dialog shows.
		mPrefs.edit().putInt(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH, first).apply();
		// Both limits must be reached: 10 launches within 2 days waits until day 3, and 3 launches
		// over a week waits for launch 7.
		if (launches >= LAUNCHES_UNTIL_PROMPT && now - first >= DAYS_UNTIL_PROMPT * DAY_MS) {
			showRateDialog();
		}
	}

	/** The dialog never shows again. */
	public void disableReminder() {
		mPrefs.edit().putBoolean(KEY_DISABLED, true).apply();
	}

	void showRateDialog() {
		new AlertDialog.Builder(mActivity)
			.setTitle(R.string.dialog_rate_title)
			.setMessage(R.string.dialog_rate_message)
			.setPositiveButton(R.string.dialog_rate_now, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The prompt is disabled before the store is opened, so it does not return
					// whether or not the user actually rates.
					disableReminder();
					mActivity.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + mActivity.getPackageName())));
				}
			})
			.setNeutralButton(R.string.dialog_rate_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Counting starts again from this launch.
					mPrefs.edit().putInt(KEY_LAUNCHES, 0).putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis()).apply();
				}
			})
			.setNegativeButton(R.string.dialog_rate_never, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					disableReminder();
				}
			})
			.show();
	}
}
