package com.syrabex.controldailylog;

import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import com.syrabex.controldailylog.components.YAxis;
import com.syrabex.controldailylog.utils.Highlight;
import com.syrabex.gorillatrack.model.database.DriverState;

/**
 * Touch handling of an editable daily log chart. A tap selects the piece under it. A drag that
 * starts near an edge of the selection moves that edge, and the chart redraws the saved entries
 * with the selected range in this listener's driver state (the state a save writes), as the
 * time pickers do. After either the chart tells its selection listener. A chart that is not
 * editable takes no touches.
 */
public class DailyLogChartTouchListener<T extends DailyLogChart> implements View.OnTouchListener {
    private static final int NONE = -1;
    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final float GRAB_DISTANCE_DP = 24f;

    private final T mChart;
    private DriverState mDriverState = DriverState.OffDuty;
    private int mDragging = NONE;
    private float mDownX;
    private float mDownY;

    /**
     * The touch matrix is the chart's zoom and pan; this chart neither zooms nor pans, so it is
     * left as it is.
     */
    public DailyLogChartTouchListener(T chart, Matrix touchMatrix) {
        mChart = chart;
    }

    public DriverState getDriverState() {
        return mDriverState;
    }

    public void setDriverState(DriverState driverState) {
        mDriverState = driverState;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!mChart.isEditable() || mChart.getLineData() == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mDragging = edgeNear(event.getX());
                if (mDragging != NONE) {
                    ViewParent parent = v.getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragging != NONE) {
                    moveEdge(event.getX());
                }
                return true;
            case MotionEvent.ACTION_UP:
                int slop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                if (mDragging == NONE && Math.abs(event.getX() - mDownX) < slop
                        && Math.abs(event.getY() - mDownY) < slop) {
                    mChart.selectPiece(event);
                    mChart.notifySelectionChanged();
                }
                mDragging = NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mDragging = NONE;
                return true;
            default:
                return true;
        }
    }

    /**
     * The selection edge within reach of the touch, the nearer one when both are.
     */
    private int edgeNear(float x) {
        Highlight left = mChart.getLeftHighlighter();
        Highlight right = mChart.getRightHighlighter();
        if (left == null || right == null) {
            return NONE;
        }
        float[] pts = new float[]{left.getXIndex(), 0, right.getXIndex(), 0};
        mChart.getTransformer(YAxis.AxisDependency.LEFT).pointValuesToPixel(pts);
        float toLeft = Math.abs(x - pts[0]);
        float toRight = Math.abs(x - pts[2]);
        float reach = mChart.dpToPx(GRAB_DISTANCE_DP);
        if (Math.min(toLeft, toRight) > reach) {
            return NONE;
        }
        return toLeft <= toRight ? LEFT : RIGHT;
    }

    /**
     * Moves the dragged edge to the x index under the touch, keeping the range at least one
     * index wide and within 0 .. chart max.
     */
    private void moveEdge(float x) {
        Highlight left = mChart.getLeftHighlighter();
        Highlight right = mChart.getRightHighlighter();
        float[] pts = new float[]{x, 0};
        mChart.getTransformer(YAxis.AxisDependency.LEFT).pixelsToValue(pts);
        int index = Math.round(pts[0]);
        if (mDragging == LEFT) {
            index = Math.max(0, Math.min(index, right.getXIndex() - 1));
            if (index == left.getXIndex()) {
                return;
            }
            mChart.setLeftHighlighter(new Highlight(index, left.getDataSetIndex()));
        } else {
            index = Math.min(mChart.getMax(), Math.max(index, left.getXIndex() + 1));
            if (index == right.getXIndex()) {
                return;
            }
            mChart.setRightHighlighter(new Highlight(index, right.getDataSetIndex()));
        }
        mChart.updateDatSet();
        mChart.invalidate();
        mChart.notifySelectionChanged();
    }
}
