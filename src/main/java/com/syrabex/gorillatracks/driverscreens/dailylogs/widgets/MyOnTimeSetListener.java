/*
 * Moves one of a chart's two highlight markers to the minute of day picked in a time dialog, and
 * keeps the left marker from passing the right one. onTimeSet turns the hour and minute into
 * minutes and places the chosen marker. If the markers cross, it pushes the other marker to one
 * minute beside it, then rebuilds the chart's data set, redraws and notifies listeners.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs.widgets;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.syrabex.controldailylog.DailyLogChart;
import com.syrabex.controldailylog.utils.Highlight;

public class MyOnTimeSetListener implements TimePickerDialog.OnTimeSetListener {
    private static final int MINS_IN_HOUR = 60;
    private static final int HOURS_IN_DAY = 24;
    private final Highlighter mHighlighter;
    private final DailyLogChart mDailyLogChart;

    public MyOnTimeSetListener(Highlighter highliter, DailyLogChart dailyLogChart){
        mHighlighter = highliter;
        mDailyLogChart = dailyLogChart;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        int minOfDay = hourOfDay * MINS_IN_HOUR + minute;
        int newValue = minOfDay/1;
        // A pick of 00:00 (value 0), or any value at or above the chart's max, leaves the chart
        // unchanged.
        if (newValue < HOURS_IN_DAY * MINS_IN_HOUR && newValue > 0 && newValue < mDailyLogChart.getMax()) {
            // The new highlight takes its data set index from the right highlighter, whichever
            // side is moved.
            Highlight h = new Highlight(newValue, mDailyLogChart.getRightHighlighter().getDataSetIndex());
            if (Highlighter.RIGHT == mHighlighter) {
                mDailyLogChart.setRightHighlighter(h);
                // Example: left at 600 and right set to 540 means the left marker moves to 539.
                if (mDailyLogChart.getLeftHighlighter().getXIndex() > newValue) {
                    newValue--;
                    h = new Highlight(newValue, mDailyLogChart.getLeftHighlighter().getDataSetIndex());
                    mDailyLogChart.setLeftHighlighter(h);
                }
            } else {
                mDailyLogChart.setLeftHighlighter(h);
                // Example: right at 500 and left set to 560 means the right marker moves to 561.
                if (mDailyLogChart.getRightHighlighter().getXIndex() < newValue) {
                    newValue++;
                    h = new Highlight(newValue, mDailyLogChart.getRightHighlighter().getDataSetIndex());
                    mDailyLogChart.setRightHighlighter(h);
                }
            }
            mDailyLogChart.updateDatSet();
            mDailyLogChart.invalidate();
            mDailyLogChart.notifySelectionChanged();
        }
    }
}
