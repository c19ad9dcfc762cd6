package com.syrabex.gorillatracks.driverscreens.documents.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;

/**
 * Swipe a row sideways to dismiss it. Each row is a ViewGroup whose first child holds the data
 * and whose second child, hidden at first, holds the undo part. A swipe past half the width (or a
 * fling) slides the data out and shows the undo part; that row is then the pending dismiss, until
 * undoPendingDismiss brings the data back or processPendingDismisses settles it once the item is
 * removed. Only one row is pending at a time, and scrolling undoes it.
 */
public class SwipeToDismissTouchListener<T extends ViewAdapter> implements View.OnTouchListener {

    private final T mViewAdapter;
    private final int mSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final long mAnimationTime;

    private int mViewWidth = 1;
    private float mDownX;
    private float mDownY;
    private boolean mSwiping;
    private int mSwipingSlop;
    private VelocityTracker mVelocityTracker;
    private ViewGroup mDownRow;
    private ViewGroup mPendingRow;
    private boolean mPaused;

    public SwipeToDismissTouchListener(T viewAdapter) {
        ViewConfiguration configuration = ViewConfiguration.get(viewAdapter.getContext());
        mSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mAnimationTime = viewAdapter.getContext().getResources().getInteger(android.R.integer.config_shortAnimTime);
        mViewAdapter = viewAdapter;
    }

    /**
     * A scroll listener for the list (cast it to the list's listener type): touch scrolling pauses
     * swiping and undoes the pending dismiss, whose row is about to be reused.
     */
    public Object makeScrollListener() {
        return mViewAdapter.makeScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mPaused = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
                if (mPaused) {
                    undoPendingDismiss();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    public boolean existPendingDismisses() {
        return mPendingRow != null;
    }

    /**
     * Shows the data of the pending row again.
     */
    public void undoPendingDismiss() {
        if (mPendingRow != null) {
            restore(mPendingRow);
            mPendingRow = null;
        }
    }

    /**
     * Ends the pending dismiss once its item leaves the list: the row view gets its data part
     * back, ready for the item the list binds to it next.
     */
    public void processPendingDismisses() {
        undoPendingDismiss();
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (mViewWidth < 2) {
            mViewWidth = mViewAdapter.getWidth();
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                if (mPaused) {
                    return false;
                }
                mDownRow = findRow(event);
                // The pending row is left to the list, so a tap on it can undo.
                if (mDownRow != null && mDownRow != mPendingRow) {
                    mDownX = event.getRawX();
                    mDownY = event.getRawY();
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(event);
                } else {
                    mDownRow = null;
                }
                return false;
            }
            case MotionEvent.ACTION_CANCEL: {
                if (mVelocityTracker != null) {
                    if (mSwiping) {
                        slide(mDownRow, 0, false);
                    }
                    reset();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                if (mVelocityTracker == null) {
                    break;
                }
                float deltaX = event.getRawX() - mDownX;
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float absVelocityX = Math.abs(velocityX);
                float absVelocityY = Math.abs(mVelocityTracker.getYVelocity());
                boolean dismiss = false;
                boolean dismissRight = false;
                if (mSwiping && Math.abs(deltaX) > mViewWidth / 2) {
                    dismiss = true;
                    dismissRight = deltaX > 0;
                } else if (mSwiping && mMinFlingVelocity <= absVelocityX && absVelocityX <= mMaxFlingVelocity
                        && absVelocityY < absVelocityX) {
                    // The fling must go the way of the swipe.
                    dismiss = (velocityX < 0) == (deltaX < 0);
                    dismissRight = velocityX > 0;
                }
                boolean consumed = mSwiping;
                if (dismiss) {
                    slide(mDownRow, dismissRight ? mViewWidth : -mViewWidth, true);
                } else if (mSwiping) {
                    slide(mDownRow, 0, false);
                }
                reset();
                return consumed;
            }
            case MotionEvent.ACTION_MOVE: {
                if (mVelocityTracker == null || mPaused) {
                    break;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                float deltaY = event.getRawY() - mDownY;
                if (!mSwiping && Math.abs(deltaX) > mSlop && Math.abs(deltaY) < Math.abs(deltaX) / 2) {
                    mSwiping = true;
                    mSwipingSlop = deltaX > 0 ? mSlop : -mSlop;
                    mViewAdapter.requestDisallowInterceptTouchEvent(true);
                    // The list drops the press it started, so no click or long press follows.
                    MotionEvent cancelEvent = MotionEvent.obtain(event);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                    mViewAdapter.onTouchEvent(cancelEvent);
                    cancelEvent.recycle();
                }
                if (mSwiping) {
                    mDownRow.getChildAt(0).setTranslationX(deltaX - mSwipingSlop);
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * The row under the touch, when it has the data and undo parts.
     */
    private ViewGroup findRow(MotionEvent event) {
        Rect rect = new Rect();
        int[] listCoordinates = new int[2];
        mViewAdapter.getLocationOnScreen(listCoordinates);
        int x = (int) event.getRawX() - listCoordinates[0];
        int y = (int) event.getRawY() - listCoordinates[1];
        for (int i = 0; i < mViewAdapter.getChildCount(); i++) {
            View child = mViewAdapter.getChildAt(i);
            child.getHitRect(rect);
            if (rect.contains(x, y)) {
                if (child instanceof ViewGroup && ((ViewGroup) child).getChildCount() >= 2) {
                    return (ViewGroup) child;
                }
                return null;
            }
        }
        return null;
    }

    private void slide(final ViewGroup row, float translationX, final boolean dismiss) {
        row.getChildAt(0).animate()
                .translationX(translationX)
                .setDuration(mAnimationTime)
                .setListener(dismiss ? new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        showUndo(row);
                    }
                } : null);
    }

    private void showUndo(ViewGroup row) {
        if (mPendingRow != null && mPendingRow != row) {
            restore(mPendingRow);
        }
        mPendingRow = row;
        row.getChildAt(0).setVisibility(View.GONE);
        row.getChildAt(1).setVisibility(View.VISIBLE);
    }

    private void restore(ViewGroup row) {
        View data = row.getChildAt(0);
        data.animate().setListener(null).cancel();
        data.setTranslationX(0);
        data.setVisibility(View.VISIBLE);
        row.getChildAt(1).setVisibility(View.GONE);
    }

    private void reset() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
        }
        mVelocityTracker = null;
        mDownX = 0;
        mDownY = 0;
        mDownRow = null;
        mSwiping = false;
    }
}
