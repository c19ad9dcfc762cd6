/*
 * Holds one line's entries together with style settings that the drawing code reads through
 * getters. The entry list is kept as passed, so getEntryCount, getYMin, getYMax and
 * getEntryForXIndex walk it again on every call and see later changes to it. LineData adds up and
 * combines these per-set results across all its sets. Style fields start at fixed defaults and
 * change only through their setters, with no range checks.
 */
package com.syrabex.controldailylog.data;

import android.graphics.Color;

import com.syrabex.controldailylog.components.YAxis;

import java.util.List;

/**
 * The entries of one line with the look it is drawn with. Sizes are in dp.
 */
public class LineDataSet {
    private final List<Entry> mYVals;
    private final String mLabel;
    private int mColor = Color.BLACK;
    private int mCircleColor = Color.BLACK;
    private float mLineWidth = 1f;
    private float mCircleSize = 4f;
    private boolean mDrawCircleHole = true;
    private boolean mDrawCircles = true;
    private boolean mDrawValues = true;
    private float mValueTextSize = 9f;
    private int mValueTextColor = Color.BLACK;
    private int mFillColor = Color.BLACK;
    /**
     * Alpha of the fill under the line, stored exactly as given with no clamping.
     */
    private int mFillAlpha = 85;

    public LineDataSet(List<Entry> yVals, String label) {
        // The caller's list is kept, not copied, so entries added to it later are counted and
        // searched here.
        mYVals = yVals;
        mLabel = label;
    }

    public List<Entry> getYVals() {
        return mYVals;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getEntryCount() {
        return mYVals.size();
    }

    /**
     * The first entry at the given x index, or null when the set has none there.
     */
    public Entry getEntryForXIndex(int xIndex) {
        // Linear scan in list order, so when x indices repeat, the earliest entry wins and later
        // ones are never returned.
        for (Entry entry : mYVals) {
            if (entry.getXIndex() == xIndex) {
                return entry;
            }
        }
        return null;
    }

    public float getYMin() {
        // Starts at Float.MAX_VALUE, so an empty set returns that, and LineData.getYMin ignores it
        // whenever another set has entries.
        float min = Float.MAX_VALUE;
        for (Entry entry : mYVals) {
            min = Math.min(min, entry.getVal());
        }
        return min;
    }

    public float getYMax() {
        // Starts at -Float.MAX_VALUE, the lowest finite float, so an empty set returns it and
        // never raises LineData.getYMax.
        float max = -Float.MAX_VALUE;
        for (Entry entry : mYVals) {
            max = Math.max(max, entry.getVal());
        }
        return max;
    }

    public YAxis.AxisDependency getAxisDependency() {
        // Fixed, so every set is plotted against the left axis whatever axes the chart has.
        return YAxis.AxisDependency.LEFT;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getColor() {
        return mColor;
    }

    public void setCircleColor(int color) {
        mCircleColor = color;
    }

    public int getCircleColor() {
        return mCircleColor;
    }

    public void setLineWidth(float width) {
        mLineWidth = width;
    }

    public float getLineWidth() {
        return mLineWidth;
    }

    public void setCircleSize(float size) {
        mCircleSize = size;
    }

    public float getCircleSize() {
        return mCircleSize;
    }

    public void setDrawCircleHole(boolean enabled) {
        mDrawCircleHole = enabled;
    }

    public boolean isDrawCircleHoleEnabled() {
        return mDrawCircleHole;
    }

    public void setDrawCircles(boolean enabled) {
        mDrawCircles = enabled;
    }

    public boolean isDrawCirclesEnabled() {
        return mDrawCircles;
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }

    public boolean isDrawValuesEnabled() {
        return mDrawValues;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = size;
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public int getValueTextColor() {
        return mValueTextColor;
    }

    public void setFillColor(int color) {
        mFillColor = color;
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillAlpha(int alpha) {
        mFillAlpha = alpha;
    }

    public int getFillAlpha() {
        return mFillAlpha;
    }
}
