/*
 * Robolectric tests of DailyLogChart with a fixed date on a 1200 by 400 view. A day's entries go
 * through DailyLogsHelper, and the tests check the chart points as minute and level pairs, the
 * drawn duty line, the row labels, touch selection and edge dragging, the read-only switch and an
 * oil field read-only range. No pixel position is hard-coded: pixel maps chart values through the
 * left axis transformer, so taps and expected corners follow whatever bounds measure and layout
 * produced.
 */
package com.syrabex.controldailylog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;

import com.syrabex.controldailylog.components.YAxis;
import com.syrabex.controldailylog.data.Entry;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.helpers.DailyLogsHelper;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowPath;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DailyLogChartTest {
    /**
     * A fixed date, so the chart state does not depend on the day the tests run.
     */
    private static final String PAST_DAY = "2020-01-15";
    private static final int WIDTH = 1200;
    private static final int HEIGHT = 400;

    /**
     * Start and end are minutes of the day, from 0 to 1440.
     */
    private static DailyLogEntry entry(long start, long end, DriverState state) {
        DailyLogEntry entry = new DailyLogEntry();
        entry.setStartTime(start);
        entry.setEndTime(end);
        entry.setDriverStatus(state);
        return entry;
    }

    private static List<DailyLogEntry> day() {
        // Four back-to-back pieces covering all 1440 minutes: off duty to minute 360, on duty to
        // 420, driving to 900, and sleeper to the end.
        return Arrays.asList(entry(0, 360, DriverState.OffDuty), entry(360, 420, DriverState.OnDuty),
                entry(420, 900, DriverState.Driving), entry(900, 1440, DriverState.SleepingBerth));
    }

    /** A past day's chart, set up as the daily logs list does it, laid out and animated in. */
    private static DailyLogChart chartOf(List<DailyLogEntry> entries) {
        DailyLogChart chart = new DailyLogChart(RuntimeEnvironment.getApplication());
        // The full x range is filled with off duty first, so minutes that no entry covers still
        // show as level 4.
        chart.setData(DailyLogChart.X_VALUES_NUMBER);
        chart.createChartForParts(0, DailyLogChart.X_VALUES_NUMBER, DriverState.OffDuty, false);
        chart.setLogDate(PAST_DAY);
        DailyLogsHelper.createChart(entries, chart);
        // Measure and layout give the view its bounds, and the transformer used by pixel depends
        // on them, so they must come before any pixel call.
        chart.measure(WIDTH, HEIGHT);
        chart.layout(0, 0, WIDTH, HEIGHT);
        // Runs the main looper's queued work over three seconds of clock time, letting the entry
        // animation finish before points or pixels are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return chart;
    }

    /** Flattens the chart's segment points to x, level pairs. */
    private static List<Integer> points(DailyLogChart chart) {
        List<Integer> result = new ArrayList<>();
        for (Entry e : chart.getYValues()) {
            result.add(e.getXIndex());
            result.add((int) e.getVal());
        }
        return result;
    }

    private static float[] pixel(DailyLogChart chart, float x, float y) {
        float[] pt = new float[]{x, y};
        // Converts the value pair to screen pixels in place, so the returned array holds the x and
        // y pixels.
        chart.getTransformer(YAxis.AxisDependency.LEFT).pointValuesToPixel(pt);
        return pt;
    }

    @Test
    public void drawsTheDaysEntriesAsAStepLineOverTheStateRows() {
        // Each state change gives two points at the same minute, first at the old level and then
        // at the new one. At 360 the line drops from level 4 to level 1, and this is what draws
        // the steps.
        DailyLogChart chart = chartOf(day());
        // Levels are ordinal + 1: on duty 1, driving 2, sleeper 3, off duty 4.
        assertEquals(Arrays.asList(0, 4, 360, 4, 360, 1, 420, 1, 420, 2, 900, 2, 900, 3, 1440, 3), points(chart));

        // Drawing onto a bitmap-backed canvas lets ShadowCanvas record every path and every text
        // together with its paint.
        Canvas canvas = new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);

        // The loop keeps the last path drawn in the duty line colour, so if that colour is used
        // twice, the later path is the one checked.
        List<ShadowPath.Point> line = null;
        for (int i = 0; i < drawn.getPathPaintHistoryCount(); i++) {
            if (drawn.getDrawnPathPaint(i).getColor() == Color.parseColor("#C92100")) {
                line = ((ShadowPath) Shadow.extract(drawn.getDrawnPath(i))).getPoints();
            }
        }
        assertNotNull("duty line drawn", line);
        // The same eight corners the data holds; each one must land within half a pixel of where
        // the transformer maps it.
        float[][] corners = {{0, 4}, {360, 4}, {360, 1}, {420, 1}, {420, 2}, {900, 2}, {900, 3}, {1440, 3}};
        assertEquals(corners.length, line.size());
        for (int i = 0; i < corners.length; i++) {
            float[] expected = pixel(chart, corners[i][0], corners[i][1]);
            assertEquals(expected[0], line.get(i).getX(), 0.5f);
            assertEquals(expected[1], line.get(i).getY(), 0.5f);
        }
        // The rows are labelled and the noon hour is marked on the time axis.
        List<String> texts = new ArrayList<>();
        // Every drawn string is collected, so a failing assertion prints them all.
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("OFF", "SB", "D", "ON", "N")));
    }

    /** The edit screen: a tap selects a piece; dragging an edge moves it and paints the chosen state. */
    @Test
    public void touchSelectsAPieceAndDragsItsEdgeWithTheChosenState() {
        List<DailyLogEntry> entries = day();
        DailyLogChart chart = chartOf(entries);
        // The chart receives the original entries before editing, and OnDuty is the state that a
        // drag paints.
        chart.setAsDeafault(entries.toArray(new DailyLogEntry[0]));
        chart.chartTouchListener().setDriverState(DriverState.OnDuty);
        final int[] changes = {0};
        chart.setOnSelectionChanaged(new Runnable() {
            @Override
            public void run() {
                changes[0]++;
            }
        });

        // Minute 600 at level 2 lies inside the driving piece from 420 to 900. The tap selects
        // that piece, its edges become the left and right highlighters, and the data stays the
        // same.
        float[] tap = pixel(chart, 600, 2);
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, tap[0], tap[1], 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, tap[0], tap[1], 0));
        assertEquals(420, chart.getLeftHighlighter().getXIndex());
        assertEquals(900, chart.getRightHighlighter().getXIndex());
        assertEquals(Arrays.asList(0, 4, 360, 4, 360, 1, 420, 1, 420, 2, 900, 2, 900, 3, 1440, 3), points(chart));

        // Dragging the right edge from 900 to 1000 paints on duty from 420 on. This joins the
        // on-duty piece that starts at 360, so the driving piece disappears from the points.
        float[] edge = pixel(chart, 900, 2);
        float[] to = pixel(chart, 1000, 2);
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, edge[0], edge[1], 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, to[0], to[1], 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, to[0], to[1], 0));
        assertEquals(1000, chart.getRightHighlighter().getXIndex());
        // The range is inclusive, so the sleeper piece now starts after minute 1000.
        assertEquals(Arrays.asList(0, 4, 360, 4, 360, 1, 1001, 1, 1001, 3, 1440, 3), points(chart));
        // The tap and the drag together give two selection change callbacks.
        assertEquals(2, changes[0]);

        // The read-only daily log view turns editing off: touches leave the selection alone.
        chart.setEditable(false);
        // Minute 100 at level 4 lies in the off-duty piece, away from the selection that starts at
        // 420.
        float[] other = pixel(chart, 100, 4);
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_DOWN, other[0], other[1], 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 60, MotionEvent.ACTION_UP, other[0], other[1], 0));
        assertEquals(420, chart.getLeftHighlighter().getXIndex());
    }

    /** With the oil field exception, a read-only range keeps its own waiting flag when replayed. */
    @Test
    public void readOnlyRangeKeepsItsOwnOilFieldFlag() {
        // The exception set lives in the shared rules holder and is set before the chart is built.
        RulesHolder.getInstance().setExceptionTypes(EnumSet.of(ExceptionTypes.OilFieldException));
        DailyLogChart chart = new DailyLogChart(RuntimeEnvironment.getApplication());
        chart.setData(DailyLogChart.X_VALUES_NUMBER);
        chart.createChartForParts(0, DailyLogChart.X_VALUES_NUMBER, DriverState.OffDuty, false);
        chart.setLogDate(PAST_DAY);
        // The read-only range is placed before the edit of minutes 100 to 200. That edit then runs
        // at level 0 only up to minute 600, where the driving range begins.
        chart.setReadOnlyRange(600, 700, DriverState.Driving, false);
        chart.createChartForMinutes(100, 200, DriverState.OffDuty, true);
        // Waiting is level 0; the read-only driving range stays at level 2 and carries on.
        assertEquals(Arrays.asList(0, 4, 100, 4, 100, 0, 600, 0, 600, 2, 1439, 2), points(chart));
    }
}
