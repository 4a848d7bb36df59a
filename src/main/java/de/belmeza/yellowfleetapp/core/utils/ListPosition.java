/*
 * Saves and restores a ListView's scroll state as the first visible row index plus that row's
 * pixel offset from the list's top padding. store() reads the live list into the fields and can
 * also write them to a Bundle; restore() reads them back, and set() applies them to the list. Any
 * exception is only logged.
 */
package de.belmeza.yellowfleetapp.core.utils;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import de.belmeza.yellowfleetapp.logger.Logger;

public class ListPosition {
    /**
     * The %s takes the state prefix, so several lists on one screen keep separate Bundle keys.
     */
    private static final String BUNDLE_POSITION = "save_state_%s_position";
    private static final String BUNDLE_OFFSET = "save_state_%s_offset";


    private int mOffset;
    private int mPosition;
    private String mStatePrefix;

    private final ListView mListView;

    private static final String TAG = "ListPosition";

    public ListPosition(ListView aListView, String aStatePrefix){
        this(aListView, aStatePrefix, null);
    }

    public ListPosition(ListView aListView, String aStatePrefix, Bundle savedInstanceState){
        this.mListView = aListView;
        this.mStatePrefix = aStatePrefix;

        // Without saved state both values start at zero, the top of the list.
        if(savedInstanceState != null) restore(savedInstanceState, false);
        else clear();
    }

    public void clear(){
        this.mPosition = 0;
        this.mOffset = 0;
    }

    public void store(){
        store(null);
    }
    public void store(Bundle savedInstanceState){
        try {
            mPosition = mListView.getFirstVisiblePosition();
            View aView = mListView.getChildAt(0);
            // With a top padding of 8 and a first row whose top is at -12, the offset is -20. An
            // empty list has no child, so the offset is 0.
            mOffset = aView == null ? 0 : aView.getTop() - mListView.getPaddingTop();

            if (savedInstanceState != null) {
                savedInstanceState.putInt(String.format(BUNDLE_POSITION, mStatePrefix), mPosition);
                savedInstanceState.putInt(String.format(BUNDLE_OFFSET, mStatePrefix), mOffset);
            }
        }catch (Exception e){
            Logger.get().e(TAG, "set()", e);
        }
    }

    public void restore(Bundle savedInstanceState, boolean autoApply){
        try{
            if(savedInstanceState != null){
                mPosition = savedInstanceState.getInt(String.format(BUNDLE_POSITION, mStatePrefix), 0);
                mOffset = savedInstanceState.getInt(String.format(BUNDLE_OFFSET, mStatePrefix), 0);
            }

            // The constructor passes false, which only loads the fields, so set() must be called
            // later to scroll the list.
            if(autoApply) set();
        }catch (Exception e){
            Logger.get().e(TAG, "set()", e);
        }
    }

    public void set(){
        try{
            mListView.setSelectionFromTop(mPosition, mOffset);
        }catch (Exception e){
            Logger.get().e(TAG, "set()", e);
        }
    }
}
