/*
 * Chooses three progress-bar colors and two flags from a duty state and the minutes left,
 * resolving them once in the constructor. Only Driving with 30 or fewer minutes left gets warning
 * colors. From 3 to 30 minutes it uses white, dark orange and transparent with a red frame. At 1
 * or 2 minutes everything is red and flashing, and at 0 or below everything is red without
 * flashing. Every other case gets grey, orange and transparent with no flashing and no red frame.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import android.content.Context;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.DriverState;

public class ProgressColor {
    private final int mColorWhite;
    private final int mColorOrange;
    private final int mColorTransparent;
    /**
     * True only while driving with exactly 1 or 2 minutes left.
     */
    private final boolean mIsFlashing;
    /**
     * True while driving with 30 or fewer minutes left, including negative values.
     */
    private final boolean mIsFrameRed;

    /**
     * For example, Driving with 45 minutes left takes the 31 to 60 branch, whose values are the
     * same as those for any other state.
     */
    public ProgressColor(Context aContext, DriverState aState, int aMinutesLeft) {
        if (aState == DriverState.Driving && aMinutesLeft <= 60) {
            if (aMinutesLeft <= 30) {
                if (aMinutesLeft <= 2) {
                    if (aMinutesLeft <= 0) {
                        // At zero or overtime all three colors are main_red and the bar stays
                        // steady.
                        mColorWhite = aContext.getResources().getColor(R.color.main_red);
                        mColorOrange = aContext.getResources().getColor(R.color.main_red);
                        mColorTransparent = aContext.getResources().getColor(R.color.main_red);
                        mIsFlashing = false;
                        mIsFrameRed = true;
                    } else {
                        mColorWhite = aContext.getResources().getColor(R.color.main_red);
                        mColorOrange = aContext.getResources().getColor(R.color.main_red);
                        mColorTransparent = aContext.getResources().getColor(R.color.main_red);
                        mIsFlashing = true;
                        mIsFrameRed = true;
                    }
                } else {
                    // Between 3 and 30 minutes the normal orange is replaced by the darker orange.
                    mColorWhite = aContext.getResources().getColor(R.color.main_white);
                    mColorOrange = aContext.getResources().getColor(R.color.main_orange_dark);
                    mColorTransparent = aContext.getResources().getColor(android.R.color.transparent);
                    mIsFlashing = false;
                    mIsFrameRed = true;
                }
            } else {
                mColorWhite = aContext.getResources().getColor(R.color.main_grey);
                mColorOrange = aContext.getResources().getColor(R.color.main_orange);
                mColorTransparent = aContext.getResources().getColor(android.R.color.transparent);
                mIsFlashing = false;
                mIsFrameRed = false;
            }
        } else {
            mColorWhite = aContext.getResources().getColor(R.color.main_grey);
            mColorOrange = aContext.getResources().getColor(R.color.main_orange);
            mColorTransparent = aContext.getResources().getColor(android.R.color.transparent);
            mIsFlashing = false;
            mIsFrameRed = false;
        }
    }

    public int getColorWhite() {
        return mColorWhite;
    }

    public int getColorOrange() {
        return mColorOrange;
    }

    public boolean isFrameRed() {
        return mIsFrameRed;
    }

    public boolean isFlashing() {
        return mIsFlashing;
    }

    public int getColorTransparent() {
        return mColorTransparent;
    }
}
