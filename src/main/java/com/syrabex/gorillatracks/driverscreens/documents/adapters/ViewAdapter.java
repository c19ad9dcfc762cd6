/*
 * Declares the list-view operations its users need: child lookup and child positions, screen
 * location, child count, context, width, touch forwarding, touch-interception control, and
 * wrapping an AbsListView scroll listener.
 */
package com.syrabex.gorillatracks.driverscreens.documents.adapters;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

public interface ViewAdapter {
    View getChildAt(int index);
    int getChildPosition(View view);
    void getLocationOnScreen(int[] location);
    int getChildCount();
    Context getContext();
    int getWidth();
    void requestDisallowInterceptTouchEvent(boolean disallow);
    void onTouchEvent(MotionEvent event);
    Object makeScrollListener(AbsListView.OnScrollListener onScrollListener);
}
