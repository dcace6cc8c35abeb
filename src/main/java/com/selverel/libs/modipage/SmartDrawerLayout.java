/*
 * Wraps a support DrawerLayout so that listeners receive the layout itself with every drawer
 * event, and adds a handle view that opens the drawer when tapped. A single internal
 * DrawerListener, added in the constructor, forwards all four events to mListener and, when
 * fade-out is on, drives the handle's alpha from the slide offset. The handle, the fade flag and
 * the listener can be set in any order, because each event reads them at the moment it fires.
 */
package com.selverel.libs.modipage;

import android.content.Context;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.View;

/**
 * A DrawerLayout that reports its events with itself as the caller, opens its start drawer when
 * a handle view is tapped, optionally fades that handle out while the drawer slides in, and
 * closes an open drawer on back.
 */
public class SmartDrawerLayout extends DrawerLayout {

	public interface SmartDrawerListener {
		void onDrawerStateChanged(SmartDrawerLayout caller, int newState);
		void onDrawerSlide(SmartDrawerLayout caller, View drawerView, float slideOffset);
		void onDrawerOpened(SmartDrawerLayout caller, View drawerView);
		void onDrawerClosed(SmartDrawerLayout caller, View drawerView);
	}

	/**
	 * There is at most one listener: a later setSmartDrawerListener replaces it, and null stops
	 * forwarding.
	 */
	SmartDrawerListener mListener;
	View mLeftHandle;
	boolean mHandleFadeOut;

	public SmartDrawerLayout(Context context) {
		this(context, null);
	}

	public SmartDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		addDrawerListener(new DrawerListener() {
			@Override
			public void onDrawerStateChanged(int newState) {
				if (mListener != null) {
					mListener.onDrawerStateChanged(SmartDrawerLayout.this, newState);
				}
			}

			@Override
			public void onDrawerSlide(View drawerView, float slideOffset) {
				if (mLeftHandle != null && mHandleFadeOut) {
					// The slide offset runs from 0 to 1, so a quarter of the way in the alpha is 1
					// - 0.25 = 0.75.
					mLeftHandle.setAlpha(1f - slideOffset);
				}
				if (mListener != null) {
					mListener.onDrawerSlide(SmartDrawerLayout.this, drawerView, slideOffset);
				}
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				if (mListener != null) {
					mListener.onDrawerOpened(SmartDrawerLayout.this, drawerView);
				}
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if (mListener != null) {
					mListener.onDrawerClosed(SmartDrawerLayout.this, drawerView);
				}
			}
		});
	}

	public void setSmartDrawerListener(SmartDrawerListener listener) {
		mListener = listener;
	}

	/** Tapping the handle opens the drawer at the start edge. */
	public void setLeftHandle(View handle) {
		mLeftHandle = handle;
		// Replaces any click listener the handle had. A previously set handle keeps its own click
		// listener and its last alpha.
		handle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openDrawer(GravityCompat.START);
			}
		});
	}

	/** When enabled the handle's alpha follows the slide (1 closed, 0 open). */
	public void setEnableHandleFadeOut(boolean enable) {
		mHandleFadeOut = enable;
		// Turning fade-out off restores full opacity, since the handle would otherwise keep the
		// alpha of the last slide.
		if (!enable && mLeftHandle != null) {
			mLeftHandle.setAlpha(1f);
		}
	}

	/** Closes the start drawer if it is open; returns whether it did. */
	public boolean onBackPressed() {
		// Only the start drawer is checked; with just an end drawer open, false is returned and
		// back is left to the caller.
		if (isDrawerOpen(GravityCompat.START)) {
			closeDrawer(GravityCompat.START);
			return true;
		}
		return false;
	}
}
