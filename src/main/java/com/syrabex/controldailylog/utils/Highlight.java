/*
 * Immutable pair of an x index and a data set index, stored as given with no range check against
 * any data.
 */
package com.syrabex.controldailylog.utils;

/**
 * A highlighted x index of one data set.
 */
public class Highlight {
    private final int mXIndex;
    private final int mDataSetIndex;

    public Highlight(int xIndex, int dataSetIndex) {
        mXIndex = xIndex;
        mDataSetIndex = dataSetIndex;
    }

    public int getXIndex() {
        return mXIndex;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }
}
