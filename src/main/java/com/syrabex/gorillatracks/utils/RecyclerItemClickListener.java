/*
 * Reports a tap on a RecyclerView row by feeding each intercepted event to a GestureDetector,
 * which signals true only on the up event that completes a single tap. The row found under that
 * event and its adapter position are then passed to the listener.
 */
package com.syrabex.gorillatracks.utils;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a tap on a RecyclerView row with the row's view and adapter position. Touches are not
 * consumed, so the row's own views still get them.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    private final OnItemClickListener mListener;
    private final GestureDetector mGestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true makes GestureDetector.onTouchEvent return true for a tap's
                // ACTION_UP, which is the signal checked in onInterceptTouchEvent.
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent event) {
        // The detector is fed only when a row lies under the event, because the null check
        // short-circuits first, so events over gaps never reach it.
        View child = recyclerView.findChildViewUnder(event.getX(), event.getY());
        if (child != null && mListener != null && mGestureDetector.onTouchEvent(event)) {
            int position = recyclerView.getChildAdapterPosition(child);
            // Rows whose position is pending after an adapter change report NO_POSITION, and their
            // taps are dropped.
            if (position != RecyclerView.NO_POSITION) {
                mListener.onItemClick(child, position);
            }
        }
        // Never intercepting leaves scrolling and the row's own views to handle the event.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView recyclerView, MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
