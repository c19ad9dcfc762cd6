/*
 * Forwards each ViewAdapter call straight to the wrapped ListView, so SwipeToDismissTouchListener
 * can find rows, read the list's width and screen position and cancel the list's own press without
 * depending on the list type; the list is the only state held.
 */
package com.syrabex.gorillatracks.driverscreens.documents.adapters;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

/**
 * ViewAdapter over a ListView.
 */
public class ListViewAdapter implements ViewAdapter {

    private final ListView mListView;

    public ListViewAdapter(ListView listView) {
        mListView = listView;
    }

    @Override
    public View getChildAt(int index) {
        return mListView.getChildAt(index);
    }

    @Override
    public int getChildPosition(View view) {
        // ListView returns its INVALID_POSITION here when the view is not part of the list.
        return mListView.getPositionForView(view);
    }

    @Override
    public void getLocationOnScreen(int[] location) {
        mListView.getLocationOnScreen(location);
    }

    @Override
    public int getChildCount() {
        return mListView.getChildCount();
    }

    @Override
    public Context getContext() {
        return mListView.getContext();
    }

    @Override
    public int getWidth() {
        return mListView.getWidth();
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        mListView.requestDisallowInterceptTouchEvent(disallow);
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        // SwipeToDismissTouchListener sends a copied ACTION_CANCEL through here once a swipe
        // starts, so the list drops the press it began.
        mListView.onTouchEvent(event);
    }

    /**
     * A ListView takes the listener as it is.
     */
    @Override
    public Object makeScrollListener(AbsListView.OnScrollListener onScrollListener) {
        return onScrollListener;
    }
}
