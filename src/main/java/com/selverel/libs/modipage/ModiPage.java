/*
 * Builds a drawer page of tappable text rows. The setters only store values, and setup() must run
 * after them to fill the fixed rows and, when a URL is set, start loadFeed. loadFeed reads the
 * feed on a background thread and posts the parsed array to the main looper, where showApps turns
 * each entry into a row. Every row action goes through openUri and the guarded startActivity.
 * mFeedThread is shared by the loader, its posted result and onSignal: only the thread still
 * stored there may deliver, so an "onDestroy" signal or a newer load discards an older result.
 */
package com.selverel.libs.modipage;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.instantlooks.base.R;
import com.selverel.libs.signal.SignalManager;
import com.selverel.utils.Flurry;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * The "about" page in the side drawer: the app name, Rate, Contact, Upgrade (when a premium
 * package is set) and the other apps listed by the suggestion feed, a JSON array of
 * {"name", "package", "link"} objects read on a background thread.
 */
public class ModiPage extends LinearLayout implements SignalManager.SignalListener {
	private static final String TAG = "ModiPage";

	public interface Delegate {
		void onRateSelected(ModiPage caller);
	}

	/** App name of the latest page, reported with the opened event. */
	static String sAppName;

	String mAppName;
	String mPremiumPackageName;
	String mSuggestionURL;
	Delegate mDelegate;
	/**
	 * Used for the title, the more-by label and each row's pressed background. Rows built before a
	 * later change keep the color they were built with.
	 */
	int mHighlightColor = Color.GRAY;
	/**
	 * Set by loadFeed and cleared by the posted result or by onSignal. A result is shown only
	 * while its own thread is still stored here.
	 */
	Thread mFeedThread;
	TextView mTitle;
	TextView mMoreByLabel;
	LinearLayout mListContainer;
	LinearLayout mMoreByContainer;

	public ModiPage(Context context) {
		this(context, null);
	}

	/**
	 * The layout is inflated into this view itself, so the find calls below look up children of
	 * the page.
	 */
	public ModiPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setBackgroundColor(Color.WHITE);
		inflate(context, R.layout.modipage_main, this);
		mTitle = (TextView)findViewById(R.id.mp_main_title);
		mListContainer = (LinearLayout)findViewById(R.id.mp_main_list_container);
		mMoreByContainer = (LinearLayout)findViewById(R.id.mp_main_moreby_container);
		mMoreByLabel = (TextView)findViewById(R.id.mp_main_moreby_label);
	}

	/**
	 * Also sets the static copy read by flurryTrackingOfModiPageOpened, so the last page named
	 * wins for every page.
	 */
	public void setAppName(String appName) {
		mAppName = appName;
		sAppName = appName;
	}

	public void setPremiumPackageName(String packageName) {
		mPremiumPackageName = packageName;
	}

	public void setSuggestionURL(String url) {
		mSuggestionURL = url;
	}

	public void setDelegate(Delegate delegate) {
		mDelegate = delegate;
	}

	public void setHighlightColor(int color) {
		mHighlightColor = color;
	}

	/** Builds the page from the values set so far and starts reading the suggestion feed. */
	public void setup() {
		mTitle.setText(mAppName);
		mTitle.setTextColor(mHighlightColor);
		mMoreByLabel.setTextColor(mHighlightColor);
		// Clearing first lets setup run again without duplicating the fixed rows.
		mListContainer.removeAllViews();
		addRow(mListContainer, getContext().getString(R.string.modipage_rate), new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delegate is told even when no app could open the store, because
				// startActivity below only logs that case.
				openUri("market://details?id=" + getContext().getPackageName());
				if (mDelegate != null) {
					mDelegate.onRateSelected(ModiPage.this);
				}
			}
		});
		addRow(mListContainer, getContext().getString(R.string.modipage_contact), new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The bare mailto URI has no recipient; the app name becomes the subject.
				Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				email.putExtra(Intent.EXTRA_SUBJECT, mAppName);
				startActivity(Intent.createChooser(email, getContext().getString(R.string.modipage_send_email)));
			}
		});
		// The Upgrade row appears only when a premium package was set before setup.
		if (mPremiumPackageName != null) {
			addRow(mListContainer, getContext().getString(R.string.modipage_upgrage), new OnClickListener() {
				@Override
				public void onClick(View v) {
					openUri("market://details?id=" + mPremiumPackageName);
				}
			});
		}
		if (mSuggestionURL != null) {
			loadFeed(mSuggestionURL);
		}
	}

	/** Reads the feed off the main thread; an unreachable or bad feed leaves the list empty. */
	void loadFeed(final String url) {
		// The handler is bound to the main looper, so showApps, which changes views, runs on the
		// UI thread.
		final Handler main = new Handler(Looper.getMainLooper());
		mFeedThread = new Thread("ModiPage feed") {
			@Override
			public void run() {
				// The thread's identity is kept so that it can be compared with mFeedThread when
				// the result arrives.
				final Thread self = Thread.currentThread();
				final JSONArray apps;
				InputStream in = null;
				try {
					in = new URL(url).openStream();
					// The whole body is read as UTF-8 and must be a JSON array; an object or
					// malformed text goes to the catch, and nothing is shown.
					apps = new JSONArray(IOUtils.toString(in, "UTF-8"));
				} catch (IOException | JSONException e) {
					Log.w(TAG, "Suggestion feed unavailable: " + e);
					return;
				} finally {
					// Runs on both paths, including the early return; closeQuietly accepts the
					// null left when openStream threw.
					IOUtils.closeQuietly(in);
				}
				main.post(new Runnable() {
					@Override
					public void run() {
						// A newer load or onDestroy replaced this one: drop its answer.
						if (mFeedThread == self) {
							// Clearing the token means a later "onDestroy" finds nothing to
							// interrupt.
							mFeedThread = null;
							showApps(apps);
						}
					}
				});
			}
		};
		mFeedThread.start();
	}

	/** One row per app of the feed, opening its store page (or its link when it has no package). */
	void showApps(JSONArray apps) {
		// Keeps the container's first child and removes every row from an earlier load, so a
		// second setup does not append duplicates.
		mMoreByContainer.removeViews(1, mMoreByContainer.getChildCount() - 1);
		for (int i = 0; i < apps.length(); i++) {
			JSONObject app = apps.optJSONObject(i);
			if (app == null) {
				continue;
			}
			// optString gives an empty string for a missing key, so both the package test and the
			// link fallback rely on length. Example: {"name":"A","package":"x.y"} opens the store
			// page of x.y, {"name":"B","link":L} opens L, and an entry with neither is skipped.
			String pkg = app.optString("package");
			final String uri = pkg.length() > 0 ? "market://details?id=" + pkg : app.optString("link");
			if (uri.length() > 0) {
				addRow(mMoreByContainer, app.optString("name"), new OnClickListener() {
					@Override
					public void onClick(View v) {
						openUri(uri);
					}
				});
			}
		}
		// More than one child means at least one app row was added; otherwise the whole section is
		// hidden.
		mMoreByContainer.setVisibility(mMoreByContainer.getChildCount() > 1 ? VISIBLE : GONE);
	}

	void addRow(ViewGroup parent, String text, OnClickListener listener) {
		TextView row = new TextView(getContext());
		row.setText(text);
		row.setTextColor(Color.DKGRAY);
		row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		// Converts 12 dp to pixels with the display density, e.g. 24 px at density 2.
		int pad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
				getResources().getDisplayMetrics());
		row.setPadding(0, pad, 0, pad);
		StateListDrawable bg = new StateListDrawable();
		// Only the pressed state has a drawable, so a row has no background until it is touched
		// and then shows the highlight color.
		bg.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(mHighlightColor));
		row.setBackground(bg);
		row.setOnClickListener(listener);
		parent.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	void openUri(String uri) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
	}

	/**
	 * Every row action ends here. ActivityNotFoundException is logged and dropped, so a missing
	 * store or email app makes the tap do nothing.
	 */
	void startActivity(Intent intent) {
		try {
			getContext().startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Log.w(TAG, "Nothing can open " + intent, e);
		}
	}

	/** Stops waiting for the feed when the activity is destroyed; other signals do not concern the page. */
	@Override
	public void onSignal(Object sender, Comparable<?> id, Object[] args) {
		// Interrupting and clearing the token makes the loader's posted result no longer match, so
		// it is dropped. The id is compared with equals against the string.
		if ("onDestroy".equals(id) && mFeedThread != null) {
			mFeedThread.interrupt();
			mFeedThread = null;
		}
	}

	/** Logs that the drawer showing the page was opened. */
	public static void flurryTrackingOfModiPageOpened() {
		Map<String, String> params = new HashMap<String, String>();
		// sAppName holds whatever the latest setAppName stored, or null if it was never called.
		params.put("app", sAppName);
		Flurry.logEvent("ModiPage Opened", params);
	}
}
