package com.syrabex.controldailylog.components;

import android.graphics.Color;

/**
 * What both axes share: whether they are drawn, and the colour and size (px) of their labels.
 */
public abstract class AxisBase {
    private boolean mEnabled = true;
    private int mTextColor = Color.BLACK;
    private float mTextSize = 10f;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setTextColor(int color) {
        mTextColor = color;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public void setTextSize(float sizePx) {
        mTextSize = sizePx;
    }

    public float getTextSize() {
        return mTextSize;
    }
}
