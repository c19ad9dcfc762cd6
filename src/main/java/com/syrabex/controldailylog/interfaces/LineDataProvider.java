package com.syrabex.controldailylog.interfaces;

import com.syrabex.controldailylog.data.LineData;
import com.syrabex.controldailylog.utils.FillFormatter;

/**
 * A chart that holds line data and fills under its line with a FillFormatter.
 */
public interface LineDataProvider {
    LineData getLineData();

    void setFillFormatter(FillFormatter formatter);

    FillFormatter getFillFormatter();
}
