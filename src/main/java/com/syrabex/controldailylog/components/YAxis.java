package com.syrabex.controldailylog.components;

import com.syrabex.controldailylog.DriversActivityValueFormatter;

/**
 * A value axis. Its range is the custom minimum and maximum where they are set, else the data's
 * (from zero when startAtZero). labelCount intervals split the range; a grid line and a label
 * stand at each of their bounds.
 */
public class YAxis extends AxisBase {

    public enum AxisDependency {
        LEFT, RIGHT
    }

    private final AxisDependency mDependency;
    private int mLabelCount = 6;
    private float mCustomMax = Float.NaN;
    private float mCustomMin = Float.NaN;
    private boolean mStartAtZero = true;
    private DriversActivityValueFormatter mValueFormatter;
    private float mAxisMinimum = 0f;
    private float mAxisMaximum = 1f;

    public YAxis(AxisDependency dependency) {
        mDependency = dependency;
    }

    public AxisDependency getAxisDependency() {
        return mDependency;
    }

    /**
     * This chart draws no limit lines, so there are none to remove.
     */
    public void removeAllLimitLines() {
    }

    /**
     * This chart draws no limit lines, so their order against the data has nothing to act on.
     */
    public void setDrawLimitLinesBehindData(boolean behind) {
    }

    public void setLabelCount(int count) {
        mLabelCount = Math.max(1, count);
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public void setAxisMaxValue(float max) {
        mCustomMax = max;
    }

    public void setAxisMinValue(float min) {
        mCustomMin = min;
    }

    public void setStartAtZero(boolean startAtZero) {
        mStartAtZero = startAtZero;
    }

    public void setValueFormatter(DriversActivityValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    /**
     * The label text of a value: the formatter's, or the value itself without one.
     */
    public String getFormattedLabel(float value) {
        if (mValueFormatter != null) {
            return mValueFormatter.getFormattedValue(value);
        }
        return String.valueOf(value);
    }

    /**
     * Sets the axis range from the data's smallest and largest values.
     */
    public void calculate(float dataMin, float dataMax) {
        float min = Float.isNaN(mCustomMin) ? (mStartAtZero ? Math.min(0f, dataMin) : dataMin) : mCustomMin;
        float max = Float.isNaN(mCustomMax) ? dataMax : mCustomMax;
        if (max <= min) {
            max = min + 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    /**
     * The values where labels and grid lines stand, from the minimum to the maximum.
     */
    public float[] getLabelValues() {
        float[] values = new float[mLabelCount + 1];
        float interval = (mAxisMaximum - mAxisMinimum) / mLabelCount;
        for (int i = 0; i <= mLabelCount; i++) {
            values[i] = mAxisMinimum + i * interval;
        }
        return values;
    }
}
