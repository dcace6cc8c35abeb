/*
 * Owns a SignalManager with the activity as sender and forwards two lifecycle callbacks through
 * it. Objects registered there, such as views, can then react to results and destruction without
 * the activity knowing them.
 */
package com.selverel.libs.signal;

import android.app.Activity;
import android.content.Intent;

/**
 * An activity that passes its results and its end to the registered listeners:
 * "onActivityResult" (request code, result code, Intent) and "onDestroy" (no arguments).
 */
public class SignalActivity extends Activity {
	final SignalManager mSignals = new SignalManager(this);

	public SignalManager getSignals() {
		return mSignals;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		mSignals.send("onActivityResult", requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// The signal is sent before super.onDestroy, so listeners run before the superclass
		// handles the destruction.
		mSignals.send("onDestroy");
		super.onDestroy();
	}
}
