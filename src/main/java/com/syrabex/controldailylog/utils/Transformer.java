package com.syrabex.controldailylog.utils;

import android.graphics.Matrix;

/**
 * Maps chart values (x index, y value) to pixels and back: the value range fills the content
 * rectangle, y grows upwards, and the touch matrix is applied on top.
 */
public class Transformer {
    private final ViewPortHandler mViewPortHandler;
    private final Matrix mValueToPixel = new Matrix();
    private final Matrix mPixelToValue = new Matrix();

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    public void prepareMatrix(float xMin, float deltaX, float yMin, float deltaY) {
        float scaleX = deltaX == 0 ? 0 : mViewPortHandler.contentWidth() / deltaX;
        float scaleY = deltaY == 0 ? 0 : mViewPortHandler.contentHeight() / deltaY;
        mValueToPixel.setTranslate(-xMin, -yMin);
        mValueToPixel.postScale(scaleX, -scaleY);
        mValueToPixel.postConcat(mViewPortHandler.getMatrixTouch());
        mValueToPixel.postTranslate(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom());
        if (!mValueToPixel.invert(mPixelToValue)) {
            mPixelToValue.reset();
        }
    }

    /**
     * Turns pairs of (x, y) values into pixels, in place.
     */
    public void pointValuesToPixel(float[] pts) {
        mValueToPixel.mapPoints(pts);
    }

    /**
     * Turns pairs of (x, y) pixels into values, in place.
     */
    public void pixelsToValue(float[] pts) {
        mPixelToValue.mapPoints(pts);
    }
}
