package com.selverel.libs.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selverel.instantlooks.base.R;

/**
 * A panel over a dimmed screen that offers the premium app: title, message, an Upgrade button
 * opening the store page of the premium package (only when one is set) and Later. Hidden until
 * show(); tapping outside the panel or Later hides it.
 */
public class PremiumPopup extends FrameLayout {

	String mPremiumPackageName;
	Button mUpgradeButton;

	public PremiumPopup(Context context) {
		super(context);
		init();
	}

	public PremiumPopup(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		Context c = getContext();
		int pad = (int) (16 * getResources().getDisplayMetrics().density);
		setBackgroundColor(getResources().getColor(R.color.background_black_faint));
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});

		LinearLayout panel = new LinearLayout(c);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(getResources().getColor(R.color.background_white));
		panel.setPadding(pad, pad, pad, pad);
		// Taps on the panel itself do not reach the dimmed background.
		panel.setClickable(true);

		TextView title = new TextView(c);
		title.setText(R.string.dialog_premium_title);
		title.setTextColor(getResources().getColor(R.color.text_black));
		title.setTextSize(20);
		panel.addView(title);
		TextView message = new TextView(c);
		message.setText(R.string.dialog_premium_message);
		message.setTextColor(getResources().getColor(R.color.text_black));
		message.setPadding(0, pad, 0, pad);
		panel.addView(message);

		mUpgradeButton = new Button(c);
		mUpgradeButton.setText(R.string.modipage_upgrage);
		mUpgradeButton.setVisibility(View.GONE);
		mUpgradeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mPremiumPackageName));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
				hide();
			}
		});
		panel.addView(mUpgradeButton);
		Button later = new Button(c);
		later.setText(R.string.later);
		later.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
		panel.addView(later);

		addView(panel, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setVisibility(View.GONE);
	}

	/** The store link shows only when a package name is set. */
	public void setPremiumPackageName(String packageName) {
		mPremiumPackageName = packageName;
		mUpgradeButton.setVisibility(packageName == null || packageName.length() == 0 ? View.GONE : View.VISIBLE);
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	/** Hides the popup if it is shown; true if it was. */
	public boolean onBackPressed() {
		if (getVisibility() == View.VISIBLE) {
			hide();
			return true;
		}
		return false;
	}
}
