package com.syrabex.controldailylog.utils;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * The chart's size, the content rectangle the data is drawn in, and the touch matrix (zoom and
 * pan) applied on top of the value mapping.
 */
public class ViewPortHandler {
    private final RectF mContentRect = new RectF();
    private final Matrix mMatrixTouch = new Matrix();
    private float mChartWidth;
    private float mChartHeight;

    public void setChartDimens(float width, float height) {
        mChartWidth = width;
        mChartHeight = height;
    }

    /**
     * Places the content rectangle inside the chart, leaving the given offsets for the labels.
     */
    public void restrainViewPort(float offsetLeft, float offsetTop, float offsetRight, float offsetBottom) {
        mContentRect.set(offsetLeft, offsetTop,
                Math.max(offsetLeft, mChartWidth - offsetRight),
                Math.max(offsetTop, mChartHeight - offsetBottom));
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    public Matrix getMatrixTouch() {
        return mMatrixTouch;
    }

    public float contentLeft() {
        return mContentRect.left;
    }

    public float contentRight() {
        return mContentRect.right;
    }

    public float contentTop() {
        return mContentRect.top;
    }

    public float contentBottom() {
        return mContentRect.bottom;
    }

    public float contentWidth() {
        return mContentRect.width();
    }

    public float contentHeight() {
        return mContentRect.height();
    }
}
