package com.syrabex.controldailylog;

import com.syrabex.controldailylog.data.LineDataSet;
import com.syrabex.controldailylog.utils.FillFormatter;

/**
 * Fills from the line down to the bottom of the axis.
 */
public class DefaultFillFormatter implements FillFormatter {
    @Override
    public float getFillLinePosition(LineDataSet dataSet, float axisMinimum, float axisMaximum) {
        return axisMinimum;
    }
}
