/*
 * Starts ACRA crash reporting first, so later start-up failures are caught, then gives AppKeys the
 * context that DatabaseHelper reads assets through.
 */
package com.selverel.instantlooks.base;

import android.app.Application;

import com.selverel.utils.AppKeys;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * Starts crash reporting (ACRA: no form, URL or mail address is set, so reports are kept and
 * never sent) and hands AppKeys the application context.
 */
@ReportsCrashes(formKey = "")
public class InstantLooksApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		ACRA.init(this);
		AppKeys.setContext(this);
	}
}
