/*
 * Links ScrollZoomViews by wrapping each view's matrix listener. A change in one view goes to that
 * view's old listener and is then set on every other view, with mSyncing keeping the copies from
 * echoing back.
 */
package com.selverel.libs.helper;

import android.graphics.Matrix;

import com.selverel.libs.widget.ScrollZoomView;

import java.util.ArrayList;

/**
 * Keeps the added views on one matrix: a change in one is copied to the others. A view's own
 * listener, set before add(), is still called.
 */
public class SynchMatrixListener {

	final ArrayList<ScrollZoomView> mViews = new ArrayList<ScrollZoomView>();
	boolean mSyncing;

	public void add(ScrollZoomView view) {
		final ScrollZoomView.OnMatrixChangedListener previous = view.getOnMatrixChangedListener();
		mViews.add(view);
		view.setOnMatrixChangedListener(new ScrollZoomView.OnMatrixChangedListener() {
			@Override
			public void onMatrixChanged(ScrollZoomView who, Matrix matrix) {
				if (previous != null) {
					previous.onMatrixChanged(who, matrix);
				}
				// Changes made by the copy itself are not copied again.
				if (!mSyncing) {
					copy(matrix, who);
				}
			}
		});
	}

	/** Puts every added view on m. */
	public void setMatrix(Matrix m) {
		// A null source means no view is skipped.
		copy(m, null);
	}

	void copy(Matrix m, ScrollZoomView source) {
		// The flag is cleared after the loop, so the next change a user makes is copied again.
		mSyncing = true;
		for (ScrollZoomView v : mViews) {
			if (v != source) {
				v.setContentMatrix(m);
			}
		}
		mSyncing = false;
	}
}
