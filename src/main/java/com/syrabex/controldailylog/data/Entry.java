package com.syrabex.controldailylog.data;

/**
 * One chart point: a value on the y axis at an x index (a minute of the day).
 */
public class Entry {
    private final float mVal;
    private final int mXIndex;

    public Entry(float val, int xIndex) {
        mVal = val;
        mXIndex = xIndex;
    }

    public float getVal() {
        return mVal;
    }

    public int getXIndex() {
        return mXIndex;
    }
}
