/*
 * Feeds a grid of looks, where each cell is a square LooksImageButton showing the look's hairstyle
 * thumbnail from a directory. The thumbnail is shown locked when the look is premium and the app
 * is not. Data arrives through the constructor or through setLooksData, which also supplies the
 * directory and the premium flag and refreshes the grid. Taps go back through the Delegate,
 * together with the LooksData stored in the tapped button's tag.
 */
package com.selverel.instantlooks.base.data;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.selverel.instantlooks.base.utils.LayoutSizes;
import com.selverel.instantlooks.base.widgets.LooksImageButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LooksDataGridAdapter extends BaseAdapter {
    
    static final String TAG = LooksDataGridAdapter.class.getSimpleName();
    
    public interface Delegate {
        public void onLooksSelected(LooksDataGridAdapter grid, LooksData looksData, boolean isLocked);
    }
    /**
     * Held weakly so the adapter does not keep its Context alive, which means getContext can
     * return null once that Context is collected.
     */
    WeakReference<Context> mContextRef;
    ArrayList<LooksData> mDataArray;
    /**
     * Set only by setLooksData; getView puts it in front of every thumbnail path.
     */
    String mHairstylesDir;
    Delegate delegate;
    boolean mIsPremiumApp;
    
    public LooksDataGridAdapter(Context c, ArrayList<LooksData> data, Delegate del) {
        mContextRef = new WeakReference<Context>(c);
        mDataArray = data;
        // A null list becomes an empty one so getCount returns 0 instead of throwing; setLooksData
        // stores its list exactly as given.
        if (mDataArray == null) {
            mDataArray = new ArrayList<LooksData>();
        }
        mIsPremiumApp = false;
        delegate = del;
    }
    
    public Context getContext() {
        return (mContextRef == null ? null : mContextRef.get());
    }
    
    public void setLooksData(String hairstylesDir, ArrayList<LooksData> data, boolean isPremiumApp) {
        mHairstylesDir = hairstylesDir;
        mDataArray = data;
        mIsPremiumApp = isPremiumApp;
        notifyDataSetChanged();
    }
    
    @Override
    public int getCount() {
        return mDataArray.size();
    }
    
    @Override
    public Object getItem(int position) {
        return mDataArray.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // The look's LookId serves as the row id, so the id follows the look rather than its
        // position.
        return mDataArray.get(position).LookId;
    }
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LooksImageButton button;

        Log.d(TAG, "adapter getView called with position " + position);
        
        // Reuses the view the list passes back; otherwise builds a new button sized
        // looksButtonHeight by looksButtonHeight.
        if (convertView == null) {
            button = new LooksImageButton(getContext());
            button.setLayoutParams(new AbsListView.LayoutParams(LayoutSizes.looksButtonHeight, LayoutSizes.looksButtonHeight));
        } else {
            button = (LooksImageButton)convertView;
        }
        
        LooksData data = mDataArray.get(position);
        // The tag carries the look shown now, so the click listener reads the current look from
        // the button and not from the position captured at bind time.
        button.setTag(data);
        
        String thumbPath = mHairstylesDir + "/" + data.hairData.thumbnail;
        // The thumbnail is locked only for a premium look in a non-premium app. For example,
        // isPremium true with mIsPremiumApp false gives locked, and every other combination gives
        // unlocked.
        button.setImage(thumbPath, (data.isPremium && !mIsPremiumApp), new LooksImageButton.OnClickListener() {
            
            @Override
            public void onClick(LooksImageButton caller, View viewClicked, boolean locked) {
                LooksData data = (LooksData)caller.getTag();
                // delegate is called without a null check, so the constructor has to receive a
                // non-null Delegate before any button is tapped.
                delegate.onLooksSelected(LooksDataGridAdapter.this, data, locked);
            }
        });
        return button;
    }
}
