package com.syrabex.controldailylog;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.syrabex.controldailylog.animation.ChartAnimator;
import com.syrabex.controldailylog.animation.Easing;
import com.syrabex.controldailylog.components.XAxis;
import com.syrabex.controldailylog.components.YAxis;
import com.syrabex.controldailylog.data.Entry;
import com.syrabex.controldailylog.data.LineData;
import com.syrabex.controldailylog.data.LineDataSet;
import com.syrabex.controldailylog.utils.Highlight;
import com.syrabex.controldailylog.utils.Transformer;
import com.syrabex.controldailylog.utils.ViewPortHandler;

/**
 * A line chart view over x indices (one per x label) with a value axis on each side. The
 * subclass sets the renderer and the touch listener in init(); the listener is registered as the
 * view's OnTouchListener, so setOnTouchListener(null) leaves the chart display only. Two
 * highlights, left and right, bound the selected x range.
 */
public abstract class LineChartBase<T extends LineData> extends View {
    private static final float LABEL_TEXT_SIZE_DP = 10f;
    private static final float LABEL_PADDING_DP = 4f;

    protected T mData;
    protected DailyLogRenderer mRenderer;
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;
    protected View.OnTouchListener mListener;
    /**
     * [0] is the left and [1] the right edge of the selected range; either may be null.
     */
    protected Highlight[] mIndicesToHightlight;
    protected float mXChartMin;
    protected float mXChartMax;
    protected float mDeltaX;

    private YAxis mAxisLeft;
    private YAxis mAxisRight;
    private XAxis mXAxis;
    private Transformer mLeftAxisTransformer;
    private Transformer mRightAxisTransformer;
    private int mGridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean mDrawGridBackground = true;
    private boolean mHighlightEnabled = true;
    private boolean mEditable = true;

    public LineChartBase(Context context) {
        super(context);
        init();
        setOnTouchListener(mListener);
    }

    public LineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        setOnTouchListener(mListener);
    }

    public LineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
        setOnTouchListener(mListener);
    }

    protected void init() {
        mViewPortHandler = new ViewPortHandler();
        mAnimator = new ChartAnimator(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                postInvalidate();
            }
        });
        float textSize = dpToPx(LABEL_TEXT_SIZE_DP);
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mXAxis = new XAxis();
        mAxisLeft.setTextSize(textSize);
        mAxisRight.setTextSize(textSize);
        mXAxis.setTextSize(textSize);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mIndicesToHightlight = new Highlight[2];
    }

    /**
     * Selects what lies under a touch that was not a drag.
     */
    protected abstract void selectPiece(MotionEvent event);

    /**
     * Draws markers over the finished chart. The base chart has none of its own.
     */
    protected void drawMarkers(Canvas canvas) {
    }

    /**
     * The x range spans every x label; each axis takes its range from the data.
     */
    protected void calcMinMax() {
        mXChartMin = 0;
        mXChartMax = Math.max(0, mData.getXValCount() - 1);
        mDeltaX = Math.abs(mXChartMax - mXChartMin);
        boolean empty = mData.getYValCount() == 0;
        float yMin = empty ? 0f : mData.getYMin();
        float yMax = empty ? 0f : mData.getYMax();
        mAxisLeft.calculate(yMin, yMax);
        mAxisRight.calculate(yMin, yMax);
    }

    public void setData(T data) {
        mData = data;
        if (mData != null) {
            calcMinMax();
            prepareViewPort();
        }
        invalidate();
    }

    /**
     * Drops the data; the highlights stay, so a chart refilled right after keeps its selection.
     */
    public void clear() {
        mData = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        prepareViewPort();
    }

    /**
     * Leaves room for the y labels beside and the x labels below the content, then maps the
     * value ranges onto it.
     */
    private void prepareViewPort() {
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        float padding = dpToPx(LABEL_PADDING_DP);
        float left = padding + (mAxisLeft.isEnabled() ? widestLabel(mAxisLeft) + padding : 0);
        float right = padding + (mAxisRight.isEnabled() ? widestLabel(mAxisRight) + padding : 0);
        float bottom = padding + (mXAxis.isEnabled() ? mXAxis.getTextSize() + padding : 0);
        float top = padding + mAxisLeft.getTextSize() / 2;
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
        if (mData == null) {
            return;
        }
        mLeftAxisTransformer.prepareMatrix(mXChartMin, mDeltaX, mAxisLeft.getAxisMinimum(),
                mAxisLeft.getAxisMaximum() - mAxisLeft.getAxisMinimum());
        mRightAxisTransformer.prepareMatrix(mXChartMin, mDeltaX, mAxisRight.getAxisMinimum(),
                mAxisRight.getAxisMaximum() - mAxisRight.getAxisMinimum());
    }

    private float widestLabel(YAxis axis) {
        Paint paint = new Paint();
        paint.setTextSize(axis.getTextSize());
        float widest = 0;
        for (float value : axis.getLabelValues()) {
            widest = Math.max(widest, paint.measureText(axis.getFormattedLabel(value)));
        }
        return widest;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mRenderer == null) {
            return;
        }
        mRenderer.drawGrid(canvas);
        if (mHighlightEnabled) {
            mRenderer.drawHighlighted(canvas, mIndicesToHightlight);
        }
        mRenderer.drawData(canvas);
        mRenderer.drawLabels(canvas);
        drawMarkers(canvas);
    }

    /**
     * The entry of the first data set at the x index under the touch point, or null when there
     * is none (no data, or the point lies beyond the data).
     */
    public Entry getEntryByTouchPoint(float x, float y) {
        if (mData == null) {
            return null;
        }
        LineDataSet set = mData.getDataSetByIndex(0);
        if (set == null) {
            return null;
        }
        float[] pts = new float[]{x, y};
        getTransformer(set.getAxisDependency()).pixelsToValue(pts);
        return set.getEntryForXIndex(Math.round(pts[0]));
    }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.RIGHT ? mRightAxisTransformer : mLeftAxisTransformer;
    }

    public void animateX(int durationMillis, Easing.EasingOption easing) {
        mAnimator.animateX(durationMillis, easing);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundColor = color;
    }

    public int getGridBackgroundColor() {
        return mGridBackgroundColor;
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public boolean isDrawGridBackgroundEnabled() {
        return mDrawGridBackground;
    }

    public void setHighlightEnabled(boolean enabled) {
        mHighlightEnabled = enabled;
    }

    /**
     * This chart does not zoom, so there is no pinch zoom to turn on or off.
     */
    public void setPinchZoom(boolean enabled) {
    }

    /**
     * Whether touches may change the selection.
     */
    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    public boolean isEditable() {
        return mEditable;
    }

    public void setLeftHighlighter(Highlight highlight) {
        mIndicesToHightlight[0] = highlight;
    }

    public void setRightHighlighter(Highlight highlight) {
        mIndicesToHightlight[1] = highlight;
    }

    public Highlight getLeftHighlighter() {
        return mIndicesToHightlight[0];
    }

    public Highlight getRightHighlighter() {
        return mIndicesToHightlight[1];
    }

    float dpToPx(float dp) {
        return dp * getResources().getDisplayMetrics().density;
    }
}
