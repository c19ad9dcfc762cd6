package com.syrabex.controldailylog.utils;

import com.syrabex.controldailylog.data.LineDataSet;

/**
 * Tells down (or up) to which y value the area under a line is filled.
 */
public interface FillFormatter {
    float getFillLinePosition(LineDataSet dataSet, float axisMinimum, float axisMaximum);
}
