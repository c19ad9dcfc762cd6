/*
 * The chart's onDraw calls drawGrid, drawHighlighted, drawData and drawLabels in that order, so
 * the shading lies under the step line and the labels lie on top. Each method turns chart values
 * (x index, level) into pixels through the chart's transformers, so the chart must have prepared
 * them from its data and size first. The paints are fields reused on every frame: the constructor
 * fixes their style and widths, and each draw call sets the colours and text sizes it needs.
 */
package com.syrabex.controldailylog;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import com.syrabex.controldailylog.animation.ChartAnimator;
import com.syrabex.controldailylog.components.XAxis;
import com.syrabex.controldailylog.components.YAxis;
import com.syrabex.controldailylog.data.Entry;
import com.syrabex.controldailylog.data.LineData;
import com.syrabex.controldailylog.data.LineDataSet;
import com.syrabex.controldailylog.utils.Highlight;
import com.syrabex.controldailylog.utils.Transformer;
import com.syrabex.controldailylog.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a daily log chart: the grid (a row line per state level, a column line per label slot,
 * darker on the hours), the selected range, the duty status as a step line (level held until
 * the next change, then a vertical jump) and the axis labels.
 */
public class DailyLogRenderer {
    /**
     * Source of the data, axes, transformers, fill formatter and dp to pixel conversion.
     */
    private final DailyLogChart mChart;
    /**
     * Its x phase cuts the step line short while an animation runs.
     */
    private final ChartAnimator mAnimator;
    private final ViewPortHandler mViewPortHandler;
    private final Paint mGridBackgroundPaint = new Paint();
    private final Paint mGridPaint = new Paint();
    private final Paint mHourGridPaint = new Paint();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint();
    private final Paint mHighlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DailyLogRenderer(DailyLogChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mChart = chart;
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
        mGridBackgroundPaint.setStyle(Paint.Style.FILL);
        // Plain grid lines are thin and light; hour lines below are thicker and darker.
        mGridPaint.setColor(Color.rgb(200, 200, 200));
        // Widths are given in dp and scaled by the display density.
        mGridPaint.setStrokeWidth(mChart.dpToPx(0.5f));
        mHourGridPaint.setColor(Color.rgb(130, 130, 130));
        mHourGridPaint.setStrokeWidth(mChart.dpToPx(1f));
        mLinePaint.setStyle(Paint.Style.STROKE);
        mFillPaint.setStyle(Paint.Style.FILL);
        mHighlightPaint.setColor(Color.rgb(16, 16, 16));
        mHighlightPaint.setStrokeWidth(mChart.dpToPx(1.5f));
    }

    public void drawGrid(Canvas c) {
        if (mChart.isDrawGridBackgroundEnabled()) {
            mGridBackgroundPaint.setColor(mChart.getGridBackgroundColor());
            // Fills only the content rectangle, not the label margins around it.
            c.drawRect(mViewPortHandler.getContentRect(), mGridBackgroundPaint);
        }
        YAxis left = mChart.getAxisLeft();
        Transformer transformer = mChart.getTransformer(YAxis.AxisDependency.LEFT);
        // One horizontal row line per left-axis label value, across the full content width.
        for (float value : left.getLabelValues()) {
            // The x of 0 is a placeholder; only the mapped y is used.
            float[] pt = new float[]{0, value};
            transformer.pointValuesToPixel(pt);
            c.drawLine(mViewPortHandler.contentLeft(), pt[1], mViewPortHandler.contentRight(), pt[1], mGridPaint);
        }
        List<String> xVals = mChart.getLineData().getXVals();
        // A labelsToSkip of 3 gives a step of 4, so column lines fall at x indices 0, 4, 8 and so
        // on.
        int step = mChart.getXAxis().getLabelsToSkip() + 1;
        for (int i = 0; i < xVals.size(); i += step) {
            float[] pt = new float[]{i, 0};
            transformer.pointValuesToPixel(pt);
            // A slot whose label is empty gets the light line; one with text gets the darker hour
            // line.
            c.drawLine(pt[0], mViewPortHandler.contentTop(), pt[0], mViewPortHandler.contentBottom(),
                    xVals.get(i).isEmpty() ? mGridPaint : mHourGridPaint);
        }
    }

    /**
     * Shades the selected range, from the fill formatter's line up to the top of the axis, and
     * marks each edge that is set with a vertical line.
     */
    public void drawHighlighted(Canvas c, Highlight[] highlights) {
        // Index 0 is the left edge and 1 the right edge; the array must hold at least two slots.
        Highlight start = highlights[0];
        Highlight end = highlights[1];
        // Shading needs both edges; a single set edge still gets its vertical line below.
        if (start != null && end != null) {
            LineDataSet set = mChart.getLineData().getDataSetByIndex(start.getDataSetIndex());
            if (set != null) {
                YAxis axis = mChart.getAxisLeft();
                float fillLine = mChart.getFillFormatter().getFillLinePosition(set,
                        axis.getAxisMinimum(), axis.getAxisMaximum());
                // Top corner at the start x and axis maximum, bottom corner at the end x and fill
                // line; min and max below order them whichever edge or y maps further.
                float[] pts = new float[]{start.getXIndex(), axis.getAxisMaximum(), end.getXIndex(), fillLine};
                mChart.getTransformer(set.getAxisDependency()).pointValuesToPixel(pts);
                mFillPaint.setColor(set.getFillColor());
                // Alpha is set after the colour because setColor replaces the alpha too.
                mFillPaint.setAlpha(set.getFillAlpha());
                c.drawRect(Math.min(pts[0], pts[2]), Math.min(pts[1], pts[3]),
                        Math.max(pts[0], pts[2]), Math.max(pts[1], pts[3]), mFillPaint);
            }
        }
        // Edge lines are drawn after the fill so they sit over the shading.
        for (Highlight highlight : highlights) {
            if (highlight == null) {
                continue;
            }
            float[] pt = new float[]{highlight.getXIndex(), 0};
            mChart.getTransformer(YAxis.AxisDependency.LEFT).pointValuesToPixel(pt);
            c.drawLine(pt[0], mViewPortHandler.contentTop(), pt[0], mViewPortHandler.contentBottom(), mHighlightPaint);
        }
    }

    /**
     * Draws each data set as a step line, up to the animator's x phase.
     */
    public void drawData(Canvas c) {
        LineData data = mChart.getLineData();
        for (LineDataSet set : data.getDataSets()) {
            // stepPoints reads the first and last entry, so it must not see an empty set.
            if (set.getEntryCount() == 0) {
                continue;
            }
            // The values stay in chart units for the level labels; the clone is mapped to pixels
            // in place.
            float[] values = stepPoints(set.getYVals(), mAnimator.getPhaseX());
            float[] pts = values.clone();
            mChart.getTransformer(set.getAxisDependency()).pointValuesToPixel(pts);
            Path path = new Path();
            path.moveTo(pts[0], pts[1]);
            for (int i = 2; i < pts.length; i += 2) {
                path.lineTo(pts[i], pts[i + 1]);
            }
            mLinePaint.setColor(set.getColor());
            mLinePaint.setStrokeWidth(mChart.dpToPx(set.getLineWidth()));
            c.drawPath(path, mLinePaint);
            drawCirclesAndValues(c, set, values, pts);
        }
    }

    /**
     * The corners of the step line through the entries (sorted by x index), as x, y pairs in
     * chart values, cut at the given fraction of the x span. Values 4,4,2,2 at x 0 to 3 give
     * (0,4) (2,4) (2,2) (3,2).
     */
    static float[] stepPoints(List<Entry> entries, float phaseX) {
        // Entries must be sorted by x index and the list must not be empty.
        Entry first = entries.get(0);
        Entry last = entries.get(entries.size() - 1);
        // First x 0, last x 96 and phase 0.5 give a limit of 48; later entries are not reached.
        float limit = first.getXIndex() + phaseX * (last.getXIndex() - first.getXIndex());
        List<Float> corners = new ArrayList<>();
        // Starting at the first value means the first entry never adds a corner of its own.
        float level = first.getVal();
        corners.add((float) first.getXIndex());
        corners.add(level);
        for (Entry entry : entries) {
            if (entry.getXIndex() > limit) {
                break;
            }
            // A change adds two corners at the same x, the old level then the new, which draws the
            // vertical jump.
            if (entry.getVal() != level) {
                corners.add((float) entry.getXIndex());
                corners.add(level);
                level = entry.getVal();
                corners.add((float) entry.getXIndex());
                corners.add(level);
            }
        }
        // With values 4,4,2,2 at x 0 to 3 and phase 0.5 the limit is 1.5, the loop stops at x 2,
        // and the result is (0,4) (1.5,4).
        corners.add(Math.min(limit, last.getXIndex()));
        corners.add(level);
        // Unboxed into a plain array because the transformer maps float arrays.
        float[] pts = new float[corners.size()];
        for (int i = 0; i < pts.length; i++) {
            pts[i] = corners.get(i);
        }
        return pts;
    }

    /**
     * Circles on the corners where a level starts, and the level's label above them.
     */
    private void drawCirclesAndValues(Canvas c, LineDataSet set, float[] values, float[] pts) {
        // Nothing to draw when both circles and values are off.
        if (!set.isDrawCirclesEnabled() && !set.isDrawValuesEnabled()) {
            return;
        }
        // The radius also offsets each label up and to the right of its circle.
        float radius = mChart.dpToPx(set.getCircleSize());
        mValuePaint.setColor(set.getValueTextColor());
        mValuePaint.setTextSize(mChart.dpToPx(set.getValueTextSize()));
        mValuePaint.setTextAlign(Paint.Align.LEFT);
        // Corners come as (start of a level) then pairs (end of the old, start of the new).
        for (int i = 0; i < pts.length - 2; i += 4) {
            // Steps of 4 visit index 0 and then each start of a new level, skipping the ends of
            // old levels and the closing corner; (0,4) (2,4) (2,2) (3,2) gives circles at (0,4)
            // and (2,2).
            if (set.isDrawCirclesEnabled()) {
                mCirclePaint.setColor(set.getCircleColor());
                c.drawCircle(pts[i], pts[i + 1], radius, mCirclePaint);
                if (set.isDrawCircleHoleEnabled()) {
                    // The hole is a white circle of half the radius drawn over the filled one.
                    mCirclePaint.setColor(Color.WHITE);
                    c.drawCircle(pts[i], pts[i + 1], radius / 2, mCirclePaint);
                }
            }
            if (set.isDrawValuesEnabled()) {
                // Labels use the level in chart units, formatted by the left axis.
                c.drawText(mChart.getAxisLeft().getFormattedLabel(values[i + 1]),
                        pts[i] + radius, pts[i + 1] - radius, mValuePaint);
            }
        }
    }

    public void drawLabels(Canvas c) {
        float padding = mChart.dpToPx(4f);
        // Left labels end just left of the content, right-aligned; right labels start just right
        // of it, left-aligned.
        drawYLabels(c, mChart.getAxisLeft(), mViewPortHandler.contentLeft() - padding, Paint.Align.RIGHT);
        drawYLabels(c, mChart.getAxisRight(), mViewPortHandler.contentRight() + padding, Paint.Align.LEFT);

        XAxis xAxis = mChart.getXAxis();
        // Only the x labels depend on this; each y axis checks its own flag in drawYLabels.
        if (!xAxis.isEnabled()) {
            return;
        }
        mLabelPaint.setColor(xAxis.getTextColor());
        mLabelPaint.setTextSize(xAxis.getTextSize());
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        // The gap is spaceBetweenLabels widths of the digit 0.
        float gap = xAxis.getSpaceBetweenLabels() * mLabelPaint.measureText("0");
        // Starts far left so the first label with text always fits.
        float lastRight = -Float.MAX_VALUE;
        // The baseline sits one padding plus one text height below the content.
        float baseline = mViewPortHandler.contentBottom() + padding + xAxis.getTextSize();
        List<String> xVals = mChart.getLineData().getXVals();
        Transformer transformer = mChart.getTransformer(YAxis.AxisDependency.LEFT);
        for (int i = 0; i < xVals.size(); i += xAxis.getLabelsToSkip() + 1) {
            String label = xVals.get(i);
            // Empty labels are skipped and do not push later labels away.
            if (label.isEmpty()) {
                continue;
            }
            float[] pt = new float[]{i, 0};
            transformer.pointValuesToPixel(pt);
            float halfWidth = mLabelPaint.measureText(label) / 2;
            // With lastRight 100, gap 12 and a label centred at 110 with half width 8, its left
            // edge 102 is under 112, so it is skipped.
            if (pt[0] - halfWidth < lastRight + gap) {
                continue;
            }
            c.drawText(label, pt[0], baseline, mLabelPaint);
            lastRight = pt[0] + halfWidth;
        }
    }

    private void drawYLabels(Canvas c, YAxis axis, float x, Paint.Align align) {
        if (!axis.isEnabled()) {
            return;
        }
        mLabelPaint.setColor(axis.getTextColor());
        mLabelPaint.setTextSize(axis.getTextSize());
        mLabelPaint.setTextAlign(align);
        Transformer transformer = mChart.getTransformer(axis.getAxisDependency());
        // Draws one label per value the axis reports, at that value's mapped y.
        for (float value : axis.getLabelValues()) {
            float[] pt = new float[]{0, value};
            transformer.pointValuesToPixel(pt);
            // Moving the baseline down a third of the text size puts the text about centred on the
            // row line.
            c.drawText(axis.getFormattedLabel(value), x, pt[1] + axis.getTextSize() / 3, mLabelPaint);
        }
    }
}
