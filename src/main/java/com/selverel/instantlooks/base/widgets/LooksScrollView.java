/*
 * Lays out a drag handle above a follow panel and lets the user slide both vertically between an
 * expanded end (handle at the top, offset 0) and a collapsed end (offset getDragRange()).
 * ViewDragHelper moves the handle, and onViewPositionChanged moves the follow panel by the same
 * delta and records mSlideOffset, which onLayout reapplies after every layout. When a slide
 * settles, onViewDragStateChanged compares mLastIdleState with mLastReleaseState and calls
 * onCollapsed or onExpanded, which crossfade to the horizontal strip or to the grid. setLooksData
 * fills both the strip and the grid adapter from one list, and picks from either reach the single
 * Delegate.
 */
package com.selverel.instantlooks.base.widgets;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selverel.instantlooks.base.R;
import com.selverel.instantlooks.base.data.LooksData;
import com.selverel.instantlooks.base.data.LooksDataGridAdapter;
import com.selverel.instantlooks.base.utils.LayoutSizes;
import com.selverel.instantlooks.base.utils.MemoryManager;
import com.selverel.libs.drawable.ReloadableBitmapDrawable;

import java.util.ArrayList;

/**
 * Implements the grid adapter's Delegate so that grid picks arrive through onLooksSelected and can
 * be forwarded with this view as the caller.
 */
public class LooksScrollView extends ViewGroup implements LooksDataGridAdapter.Delegate {
    
    public static final int STATE_COLLAPSED = 1;
    public static final int STATE_EXPANDED = 2;
    
    /**
     * Receives look picks from both the strip buttons and the grid; for strip buttons isLocked is
     * data.isPremium && !isPremiumApp as passed in setLooksData.
     */
    public interface Delegate {
        void onLooksSelected(LooksScrollView caller, LooksData data, boolean isLocked);
    }
    
    static final String TAG = LooksScrollView.class.getSimpleName();
    
    Delegate delegate;
    
    ImageView mDragView;
    FrameLayout mFollowView;

    HorizontalScrollView mHorizontalScrollView;
    LinearLayout mHorizontalScrollContainer;
    GridView mGridView;

    LooksDataGridAdapter mGridAdapter;
    
    ViewDragHelper mViewDragHelper;
    
    /**
     * mIsDragging is set on ACTION_DOWN when the touch lands on the handle and cleared on release;
     * mIsStolen holds the helper's last intercept answer; together they decide whether
     * onTouchEvent feeds the helper.
     */
    boolean mIsDragging;
    boolean mIsStolen;
    /**
     * Pixel distance of the handle from the top, from 0 (expanded) to getDragRange() (collapsed);
     * onLayout must reapply it because layout() puts both children back at their unshifted
     * positions.
     */
    int mSlideOffset;

    /**
     * mLastIdleState is the end the handle last settled at, mLastReleaseState the end a slide is
     * heading for; a settle fires onCollapsed or onExpanded only when the two differ.
     */
    int mLastIdleState;
    int mLastReleaseState;
    /**
     * Set by setLooksData and consumed once in onLayout, after the rebuilt strip has a width that
     * isScrollable can measure.
     */
    boolean mValidateState;
 
    public LooksScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {

        // boilerplate code is in xml layout looks_scroll_view
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.looks_scroll_view, this);
        
        mDragView = (ImageView) findViewById(R.id.drag_view);
        mDragView.getLayoutParams().height = LayoutSizes.looksDragHeight;
        mDragView.setPadding(0, 0, 0, 0);
        ReloadableBitmapDrawable dragDr = new ReloadableBitmapDrawable("asset://Layout/drag.png");
        dragDr.maxPixelCount = MemoryManager.getPixelCountForMediumIcon();
        mDragView.setImageDrawable(dragDr);
        mDragView.setClickable(true);
        // Decides from mLastIdleState, the last settled end, not from where a slide in progress is
        // heading; any value other than the two constants throws.
        mDragView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // clicking on the drag button toggles button expansion by default
                if (mLastIdleState == LooksScrollView.STATE_COLLAPSED) {
                    expand();
                } else if (mLastIdleState == LooksScrollView.STATE_EXPANDED) {
                    collapse();
                } else {
                    throw new IllegalArgumentException("Unsupported state - " + mLastIdleState);
                }
            }
        });
        
        mFollowView = (FrameLayout) findViewById(R.id.follow_view);
        // swallow touch events on the follow view so they don't pass through it.
        // only button that can capture is the drag button
        mFollowView.setOnTouchListener(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.horizontal_scroll_view);
        mHorizontalScrollContainer = (LinearLayout) findViewById(R.id.horizontal_scroll_container);
        mGridView = (GridView) findViewById(R.id.grid_view);
        
        // Column width equals the strip's button size, so grid cells are the same
        // looksButtonHeight squares; rows are spaced three times the column gap.
        mGridView.setColumnWidth(LayoutSizes.looksButtonHeight);
        mGridView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mGridView.setHorizontalSpacing(LayoutSizes.looksButtonPadding);
        mGridView.setVerticalSpacing(LayoutSizes.looksButtonPadding * 3);

        // create the adapter with no data for now.
        mGridAdapter = new LooksDataGridAdapter(getContext(), null, this);
        mGridView.setAdapter(mGridAdapter);
        
        // A sensitivity of 5 divides the helper's touch slop by five, so a drag on the handle
        // starts after a smaller movement than the system default.
        mViewDragHelper = ViewDragHelper.create(this, 5.0F, new DragHelperCallback());
        
        // Both lists start hidden; one is faded in only by onCollapsed, onExpanded or the
        // mValidateState pass in onLayout, and only when the strip is scrollable.
        mHorizontalScrollView.setVisibility(View.INVISIBLE);
        mGridView.setVisibility(View.INVISIBLE);
        
        mSlideOffset = 0;
        // the handle starts at the top, the expanded end
        mLastIdleState = STATE_EXPANDED;
        mIsDragging = mIsStolen = false;
        mValidateState = false;
        
        // Clears the flag ViewGroup sets by default to skip this view's own drawing.
        setWillNotDraw(false);
    }
    
    public void setDelegate(Delegate del) {
        this.delegate = del;
    }
    
    /**
     * mLastIdleState is set to the opposite of the target before sliding so that, when the slide
     * goes idle, onViewDragStateChanged sees a mismatch and calls onCollapsed even if the handle
     * had already been collapsed before.
     */
    public void collapse() {
        mLastIdleState = LooksScrollView.STATE_EXPANDED;
        mLastReleaseState = LooksScrollView.STATE_COLLAPSED;
        if (mViewDragHelper.smoothSlideViewTo(mDragView, mDragView.getLeft(), getDragRange())) {
            // invalidate() leads to computeScroll, which keeps calling continueSettling until the
            // handle reaches getDragRange().
            invalidate();
        } else {
            // already there: no slide settles, so the state is taken now
            onCollapsed();
        }
        
    }
    
    /**
     * Mirror of collapse() with target offset 0; onExpanded runs at once when no slide starts
     * because the handle is already at the top.
     */
    public void expand() {
        mLastIdleState = LooksScrollView.STATE_COLLAPSED;
        mLastReleaseState = LooksScrollView.STATE_EXPANDED;
        
        if (mViewDragHelper.smoothSlideViewTo(mDragView, mDragView.getLeft(), 0)) {
            invalidate();
        } else {
            onExpanded();
        }
    }

    /**
     * Returns the maximum offset that the horizontal scroller can be scrolled
     * before reaching its end.
     * 
     * @return the horizontal scrolling range in pixels
     */
    public int getHorizontalScrollRange() {
        // the horizontal scrolling range is left-aligned, so we can simply return
        // the correct value here
        final int offset = mHorizontalScrollView.getWidth() 
                - mHorizontalScrollView.getPaddingLeft() 
                - mHorizontalScrollView.getPaddingRight();
        // Example: a 1200-wide container in a 720-wide scroller with no padding gives 480; when
        // all buttons fit, the result is clamped to 0.
        return Math.max(0, mHorizontalScrollContainer.getWidth() - offset);
    }
    
    /**
     * Gates every crossfade: when all buttons fit, neither list is made visible by onCollapsed,
     * onExpanded or onLayout.
     */
    public boolean isScrollable() {
        return getHorizontalScrollRange() > 0;
    }
    
    public void setLooksData(String hairstylesDir, ArrayList<LooksData> dataArray, boolean isPremiumApp) {
        if (mGridAdapter == null) {
            Log.d(TAG, "Calling setLooksData too early.  Grid adapter is not ready yet.");
            return;
        }
        
        if (mHorizontalScrollContainer == null) {
            Log.d(TAG, "Calling setLooksData too early.  Horizontal scroll container is not ready yet");
            return;
        }
        
        // fill grid adapter data
        mGridAdapter.setLooksData(hairstylesDir, dataArray, isPremiumApp);
        
        // fill horizontal scroller
        mHorizontalScrollContainer.removeAllViews();
        // The strip is rebuilt from scratch on each call, one square button per entry in dataArray
        // order.
        int numNew = dataArray.size();
        for (int i = 0; i < numNew; i++) {
            LooksImageButton button = new LooksImageButton(getContext());
            
            LinearLayout.LayoutParams params = 
                    new LinearLayout.LayoutParams(LayoutSizes.looksButtonHeight, LayoutSizes.looksButtonHeight);
            // Only the first button gets a left margin, so every gap including both ends is one
            // looksButtonPadding; e.g. three 100-pixel buttons with padding 10 make a row
            // 10+100+10+100+10+100+10 = 340 wide.
            if (i == 0) {
                params.setMargins(LayoutSizes.looksButtonPadding, LayoutSizes.looksButtonPadding, LayoutSizes.looksButtonPadding, LayoutSizes.looksButtonPadding);
            } else {
                params.setMargins(0, LayoutSizes.looksButtonPadding, LayoutSizes.looksButtonPadding, LayoutSizes.looksButtonPadding);
            }
            button.setLayoutParams(params);
            
            // The LooksData rides on the button's tag so the click listener can recover which
            // entry was tapped.
            LooksData data = dataArray.get(i);
            button.setTag(data);
            
            String thumbPath = hairstylesDir + "/" + data.hairData.thumbnail;
            // A premium look is shown locked only when the app is not the premium build; the same
            // flag comes back in the click and goes unchanged to the delegate.
            button.setImage(
                    thumbPath,
                    data.isPremium && !isPremiumApp,
                    new LooksImageButton.OnClickListener() {
                        @Override
                        public void onClick(LooksImageButton caller, View viewClicked,
                                boolean isLocked) {
                            LooksData data = (LooksData) caller.getTag();
                            if (LooksScrollView.this.delegate != null) {
                                LooksScrollView.this.delegate.onLooksSelected(LooksScrollView.this, data, isLocked);
                            }
                        }
                    });
            mHorizontalScrollContainer.addView(button);
        }
        
        // reset horizontal scroll to 0,0
        mHorizontalScrollView.scrollTo(0, 0);
        // reset grid view to selection 0
        mGridView.setSelection(0);
        
        // add scroll view to the reloadable list
        ReloadableBitmapDrawable.makeScrollReloadable(mHorizontalScrollView, true);
        
        // we need to remeasure and show the correct view after the new data is set,
        // so set this flag and have the layout do it
        mValidateState = true;
    }
    
    /**
     * Runs when a slide to the collapsed end settles, or directly from collapse() when already
     * there; the state is recorded whether or not the strip gets shown.
     */
    public void onCollapsed() {
        if (isScrollable()) {
            showScrollView();
        }
        
        mLastIdleState = STATE_COLLAPSED;
        Log.d(TAG, "last idle state collapsed");
    }
    
    public void onExpanded() {
        if (isScrollable()) {
            showGridView();
        }
        
        mLastIdleState = STATE_EXPANDED;
        Log.d(TAG, "last idle state expanded");
    }
    
    /**
     * Does nothing when the strip is already visible and the grid already hidden, so repeated
     * settles do not restart the fade; otherwise the grid is hidden at once, with clearAnimation
     * cancelling any fade still running on it, while the strip fades in over 750 ms.
     */
    public void showScrollView() {
        // crossfade (slowly) from grid to scroll
        if (mHorizontalScrollView.getVisibility() != View.VISIBLE || mGridView.getVisibility() != View.INVISIBLE) {
            AlphaAnimation fadeIn = new AlphaAnimation(0.f, 1.f);
            fadeIn.setDuration(750);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    // Visibility switches when the fade begins, and the strip scrolls back to its
                    // first button each time it appears.
                    mHorizontalScrollView.setVisibility(View.VISIBLE);
                    mHorizontalScrollView.scrollTo(0, 0);
                }

                public void onAnimationRepeat(Animation animation) {
                    
                }

                public void onAnimationEnd(Animation animation) {
                    
                }
            });
            
            mGridView.clearAnimation();
            mGridView.setVisibility(View.INVISIBLE);
            mHorizontalScrollView.startAnimation(fadeIn);
        }
    }
    
    /**
     * Mirror of showScrollView; the grid is hidden or shown the opposite way and jumps back to
     * selection 0 each time it fades in.
     */
    public void showGridView() {
        // crossfade (slowly) from scroll to grid
        if (mGridView.getVisibility() != View.VISIBLE || mHorizontalScrollView.getVisibility() != View.INVISIBLE) {
            AlphaAnimation fadeIn = new AlphaAnimation(0.f, 1.f);
            fadeIn.setDuration(750);
            fadeIn.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                    mGridView.setVisibility(View.VISIBLE);
                    mGridView.setSelection(0);
                }

                public void onAnimationRepeat(Animation animation) {
                }

                public void onAnimationEnd(Animation animation) {
                }
            });
            
            mHorizontalScrollView.clearAnimation();
            mHorizontalScrollView.setVisibility(View.INVISIBLE);
            mGridView.startAnimation(fadeIn);
        }
    }
    
    /**
     * Confines ViewDragHelper to the handle and to vertical positions within 0 to getDragRange().
     */
    private class DragHelperCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return child == mDragView;
        }
        
        /**
         * Example: with a range of 720, a drag to 800 stops at 720 and a drag to -30 stops at 0.
         */
        @Override
        public int clampViewPositionVertical(View child, int top, int dy) {
            int range = getDragRange();
            if (top < 0) top = 0;
            else if (top > range) top = range;
            return top;
        }
        
        /**
         * The helper uses this range when deciding whether movement past the slop is a vertical
         * drag and when timing settles; before measurement it is 0.
         */
        @Override
        public int getViewVerticalDragRange(View child) {
            return getDragRange();
        }
        
        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {
            Log.d(TAG, "onViewPositionChanged " + top + " | range " + getDragRange());
            int range = getDragRange();
            if (top > range) {
                top = range;
                // the slide was aimed before the strip was measured: lay out again at the range
                requestLayout();
            }
            
            mSlideOffset = top; // current offset of the drag view from the top
            
            // Only dy is applied to the follow panel because the helper has already moved the
            // handle; both stay adjacent since onLayout places them adjacent at the same offset.
            mFollowView.offsetTopAndBottom(dy);
            invalidate();
        }
        
        @Override
        public void onViewDragStateChanged(int state) {
            super.onViewDragStateChanged(state);
            if (state == ViewDragHelper.STATE_IDLE) { // finished settling
                Log.d(TAG, "drag state is idle: last idle = " + mLastIdleState + " last release = " + mLastReleaseState);
                if (mLastIdleState != mLastReleaseState) {
                    // we idled in an opposite state from the previous drag state
                    // now we have just settled into this one
                    if (mLastReleaseState == STATE_COLLAPSED) {
                        onCollapsed();
                    } else if (mLastReleaseState == STATE_EXPANDED) {
                        onExpanded();
                    } else {
                        throw new IllegalArgumentException("Unsupported state - " + mLastReleaseState);
                    }
                }
            }
        }
        
        /**
         * Chooses the end from the fling direction, or with no vertical velocity from which half
         * the handle sits in; e.g. with range 720, a release at top 300 and zero velocity gives
         * 300 < 360 and settles expanded, while any downward velocity settles collapsed wherever
         * the handle is. mLastReleaseState is set first so the idle callback knows the
         * destination.
         */
        @Override
        public void onViewReleased(View releasedChild, float xVelocity, float yVelocity) {
            super.onViewReleased(releasedChild, xVelocity, yVelocity);
            mIsDragging = false;
            int top = getDragRange();
            if (yVelocity == 0) {
                if (releasedChild.getTop() < (top / 2)) {
                    mLastReleaseState = STATE_EXPANDED;
                    mViewDragHelper.settleCapturedViewAt(mDragView.getLeft(), 0);
                } else {
                    mLastReleaseState = STATE_COLLAPSED;
                    mViewDragHelper.settleCapturedViewAt(mDragView.getLeft(), top);
                } 
            } else if (yVelocity > 0) {
                mLastReleaseState = STATE_COLLAPSED;
                mViewDragHelper.settleCapturedViewAt(mDragView.getLeft(), top);
                
            } else {
                mLastReleaseState = STATE_EXPANDED;
                mViewDragHelper.settleCapturedViewAt(mDragView.getLeft(), 0);
            }
            invalidate();
        }
    }
    
    /**
     * Example: group height 1000, handle 80 and strip 200 give 720, the offset where exactly one
     * strip height of the follow panel remains above the bottom edge; before measurement the
     * result is 0.
     */
    public int getDragRange() {
        return (getMeasuredHeight() - mDragView.getMeasuredHeight() - mHorizontalScrollView.getMeasuredHeight());
    }
    
    /**
     * Colors the handle and the follow panel instead of the group and does not call super, so the
     * group's own background stays unchanged.
     */
    @Override
    public void setBackgroundColor(int color)
    {
        mDragView.setBackgroundColor(color);
        mFollowView.setBackgroundColor(color);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.d(TAG, "onMeasure called");

        // Measure modes are ignored: the group takes exactly the sizes offered, and both children
        // are forced to its full width.
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int dragHeight = LayoutSizes.looksDragHeight;
        final int dragHeightSpec = MeasureSpec.makeMeasureSpec(dragHeight, MeasureSpec.EXACTLY);
        final int dragWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        mDragView.measure(dragWidthSpec, dragHeightSpec);
        int dragViewHeight = mDragView.getMeasuredHeight();
        
        // The follow panel gets all the height below the handle, e.g. 1000 offered with an
        // 80-pixel handle leaves 920, so when slid down its lower part extends past the bottom
        // edge.
        final int followHeightSpec = MeasureSpec.makeMeasureSpec(heightSize - dragViewHeight, MeasureSpec.EXACTLY);
        final int followWidthSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY);
        mFollowView.measure(followWidthSpec, followHeightSpec);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Log.d(TAG, String.format("onLayout called. mSlideOffset = %d top = %d", mSlideOffset, t));
        
        final int width = getMeasuredWidth();
        final int height = getMeasuredHeight();
        final int dragViewHeight = mDragView.getMeasuredHeight();
        mDragView.layout(0, 0, width, dragViewHeight);
        mFollowView.layout(0, dragViewHeight, width, height);

        // reapply the current slide offset to the freshly laid out views
        mDragView.offsetTopAndBottom(mSlideOffset);
        mFollowView.offsetTopAndBottom(mSlideOffset);
        
        // Runs here because the follow panel, and with it the rebuilt strip, has just been laid
        // out, so isScrollable sees the new width.
        if (mValidateState) {
            // based upon external state changes, choose the correct view
            if (isScrollable()) {
                if (mLastIdleState == STATE_EXPANDED) {
                    showGridView();
                } else if (mLastIdleState == STATE_COLLAPSED) {
                    showScrollView();
                }
            }
            mValidateState = false;
        }
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d(TAG, "onSizeChanged " + w + " " + h + "|" + oldw + " " + oldh);
        
        // on size change, move the drag button so that it stays in the same place on the screen;
        // the first size change (from 0) has no place to keep
        if (oldh > 0) {
            // Example: an offset of 720 in a group growing from 1000 to 1100 becomes 820, keeping
            // the handle 280 pixels above the bottom.
            mSlideOffset += h - oldh;
        }
        
        // Shrinking by more than the current offset would push the handle above the top. For
        // example, an offset of 50 shrunk by 100 gives -50, which is clamped to 0. Growing past
        // the collapsed end is clamped to it.
        if (mSlideOffset < 0) {
            mSlideOffset = 0;
        } else if (mSlideOffset > getDragRange()) {
            mSlideOffset = getDragRange();
        }
    }
    
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A true answer takes the gesture from the children and routes it to onTouchEvent, where
        // mIsStolen keeps feeding the helper.
        mIsStolen = mViewDragHelper.shouldInterceptTouchEvent(ev);
        return mIsStolen;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        boolean retVal = true;
        float x = ev.getX();
        float y = ev.getY();
        Log.d(TAG, "Touch is here " + action);
        switch (action) {
        case MotionEvent.ACTION_DOWN:
            // Only a down that lands on the handle starts a direct drag; later events of the same
            // gesture reuse this flag.
            mIsDragging = mViewDragHelper.isViewUnder(mDragView, (int) x, (int) y); 
            break;
        }
        
        if (mIsDragging || mIsStolen) {
            mViewDragHelper.processTouchEvent(ev);
        } else {
            // Touches elsewhere get the default ViewGroup handling and its result; handled drags
            // return true to keep receiving the gesture.
            retVal = super.onTouchEvent(ev);
        }
        
        return retVal;
    }
    
    /**
     * Each call advances a settle by one step and schedules the next frame until the helper
     * reports it is done, after which the helper's state turns idle and onViewDragStateChanged
     * fires.
     */
    @Override
    public void computeScroll() {
       super.computeScroll();
       if (mViewDragHelper.continueSettling(true)) {
           ViewCompat.postInvalidateOnAnimation(this);
       }
    }

    /**
     * Grid picks are passed on with this view, not the adapter, as the caller, so the delegate
     * sees one source for both lists.
     */
    @Override
    public void onLooksSelected(LooksDataGridAdapter caller, LooksData data, boolean isLocked) {
        if (this.delegate != null) {
            this.delegate.onLooksSelected(this, data, isLocked);
        }   
    }
}
