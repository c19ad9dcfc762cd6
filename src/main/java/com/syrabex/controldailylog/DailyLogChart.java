/*
 * Draws a driver's daily log as a step line with one x index per minute, labelled M, 1–11, N,
 * 1–11, M. Each y value is the driver state's ordinal plus one, or 0 for oil-field waiting when
 * that rule is active. setData fills the day with off-duty entries, and createChartForParts
 * overwrites a range of mYVals. It then reapplies the stored read-only ranges, rebuilds the data
 * set and recomputes the corner points in mChartPoints. Touch selection highlights the segment
 * under the finger from those corner points, and drawMarkers shows its start and end times.
 */
package com.syrabex.controldailylog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.syrabex.controldailylog.animation.Easing;
import com.syrabex.controldailylog.components.YAxis;
import com.syrabex.controldailylog.data.Entry;
import com.syrabex.controldailylog.data.LineData;
import com.syrabex.controldailylog.data.LineDataSet;
import com.syrabex.controldailylog.interfaces.LineDataProvider;
import com.syrabex.controldailylog.utils.FillFormatter;
import com.syrabex.controldailylog.utils.Highlight;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class DailyLogChart extends LineChartBase<LineData> implements LineDataProvider {
    private static String TAG = DailyLogChart.class.getSimpleName();
    /**
     * Corner points of the step line, built by getLines; each consecutive pair (0,1), (2,3) ...
     * spans one horizontal run of a single state.
     */
    private List<Entry> mChartPoints;
    /**
     * One entry per x index holding the state value; overrideXValues sorts it by x, and its
     * subList slicing treats list position as the x index.
     */
    private ArrayList<Entry> mYVals;
    private ArrayList<LineDataSet> dataSets;
    private ArrayList<String> mXVals;
    private Context mContext;
    private int mMax = 0;
    private TextView mTextViewLeft;
    private TextView mTextViewRight;
    private SelectedMarkerView mSelectedmarkerViewLeft;
    private SelectedMarkerView mSelectedmarkerViewRight;
    Runnable mOnSectionChanged;
    private String mDay;


    public static final int STEP = 1;

    public static int MINUTES_IN_DAY = 60 * 24;

    /**
     * With STEP 1 this is 1440 indices; a STEP of 5 would give 288.
     */
    public static int X_VALUES_NUMBER = MINUTES_IN_DAY/STEP;
    /**
     * Number of entries set by setData; overrideXValues fills the tail up to this count minus one.
     */
    private int mCurrentXValuesNumber;
    private FillFormatter mFillFormatter;
    private DailyLogEntry[] mDailyLogEntries;

    /**
     * Ranges reapplied after every edit in createChartForParts; they are only added to, so each
     * stays in force for the chart's life.
     */
    private ArrayList<PositionState> mReadOnlyStates  = new ArrayList<>();

    private class PositionState {
        private final int mStartTime;
        private final int mEndTime;
        private final DriverState mDriverState;
        private final boolean mIsOilFieldWaiting;

        public PositionState(int startTime, int endTime, DriverState driverState, boolean isOilFieldWaiting) {
            mStartTime = startTime;
            mEndTime = endTime;
            mDriverState = driverState;
            mIsOilFieldWaiting = isOilFieldWaiting;
        }
    }


    public DailyLogChart(Context context) {
        super(context);
        this.mContext = context;
    }

    public DailyLogChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public DailyLogChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    /**
     * When the oil-field rule is active, the y axis runs from 0 to 5 with five labels so waiting
     * at value 0 is visible; otherwise it runs from 1 to 5 with four labels. Skipping 14 x labels
     * between drawn ones draws every 15th index, so every hour label (a multiple of 60) shows.
     */
    @Override
    protected void init() {
        super.init();
        // white with zero alpha
        setGridBackgroundColor(0x00FFFFFF);
        mRenderer = new DailyLogRenderer(this, mAnimator, mViewPortHandler);
        mFillFormatter = new DefaultFillFormatter();
        mChartPoints = new ArrayList<>();
        mListener = new DailyLogChartTouchListener<>(this, mViewPortHandler.getMatrixTouch());
        setDrawGridBackground(false);
        setHighlightEnabled(true);
        setPinchZoom(false);
        final YAxis leftAxis = getAxisLeft();
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
        if (RulesHolder.getInstance().getExceptionTypes().contains(ExceptionTypes.OilFieldException)) {
            leftAxis.setLabelCount(5);
            leftAxis.setAxisMaxValue(5f);
            leftAxis.setAxisMinValue(0f);
            leftAxis.setStartAtZero(true);
        } else {
            leftAxis.setLabelCount(4);
            leftAxis.setAxisMaxValue(5f);
            leftAxis.setAxisMinValue(1f);
            leftAxis.setStartAtZero(false);
        }
        leftAxis.setValueFormatter(new DriversActivityValueFormatter());
        leftAxis.setDrawLimitLinesBehindData(true);
        leftAxis.setTextColor(Color.parseColor("#101010"));
        getAxisRight().setEnabled(false);
        getXAxis().setSpaceBetweenLabels(1);
        getXAxis().setLabelsToSkip(14);
        getXAxis().setTextColor(Color.parseColor("#101010"));
        initXAxisValues();
        animateX(2500, Easing.EasingOption.EaseInOutQuart);
    }

    /**
     * Highlights both ends of the corner-point pair whose x range contains the touched index. With
     * corners at 0, 480, 480, 600, a touch at 500 highlights 480 and 600. A touch on a boundary
     * matches two pairs, and the later one wins because the loop does not stop.
     */
    @Override
    protected void selectPiece(MotionEvent event) {
        Entry entryByTouchPoint = getEntryByTouchPoint(event.getX(), event.getY());
        if (entryByTouchPoint == null) return;
        int xIndex = entryByTouchPoint.getXIndex();
        for (int i = 0; i < mChartPoints.size() - 1; i += 2) {
            if (xIndex >= mChartPoints.get(i).getXIndex() &&
                    xIndex <= mChartPoints.get(i + 1).getXIndex()) {
                setLeftHighlighter(new Highlight(mChartPoints.get(i).getXIndex(), 0));
                setRightHighlighter(new Highlight(mChartPoints.get(i + 1).getXIndex(), 0));
            }
        }
        invalidate();
    }

    /**
     * Runs only when both marker views are set, reading the first two highlights as start and end
     * and converting them to pixels. The left marker is drawn left of the start and clamped at 0,
     * so a start at 30 px with a 50 px marker draws at 0. The right marker is kept inside the view
     * width.
     */
    @Override
    protected void drawMarkers(Canvas canvas) {
        super.drawMarkers(canvas);
        if (mSelectedmarkerViewLeft != null) {
            if (mSelectedmarkerViewRight != null) {
                int startValue = mIndicesToHightlight[0].getXIndex();
                int endValue = mIndicesToHightlight[1].getXIndex();
                float[] mLowPoint = new float[2];
                float[] mHighPoint = new float[2];
                mLowPoint[0] = startValue;
                mHighPoint[0] = endValue;
                getTransformer(mData.getDataSetByIndex(0)
                        .getAxisDependency())
                        .pointValuesToPixel(mLowPoint);
                getTransformer(mData.getDataSetByIndex(0)
                        .getAxisDependency())
                        .pointValuesToPixel(mHighPoint);
                mLowPoint[0] -= mSelectedmarkerViewLeft.getWidth();
                if (mLowPoint[0] < 0) {
                    mLowPoint[0] = 0;
                }
                if (mHighPoint[0] > getWidth() - mSelectedmarkerViewRight.getWidth()) {
                    mHighPoint[0] = getWidth() - mSelectedmarkerViewRight.getWidth();
                }
                mTextViewLeft.setText(DateFormatter.convertIndexToTime(startValue, STEP));
                mTextViewRight.setText(DateFormatter.convertIndexToTime(endValue, STEP));
                mSelectedmarkerViewLeft.draw(canvas, mLowPoint[0],
                        getHeight() - 2 * mSelectedmarkerViewLeft.getHeight());
                mSelectedmarkerViewRight.draw(canvas, mHighPoint[0],
                        getHeight() - 2 * mSelectedmarkerViewRight.getHeight());
            }
        }
    }

    /**
     * Forces an x span of 1 when all data sits on one x index, so the chart keeps a non-zero x
     * range.
     */
    @Override
    protected void calcMinMax() {
        super.calcMinMax();
        if (mDeltaX == 0 && mData.getYValCount() > 0)
            mDeltaX = 1;
    }

    /**
     * Builds 1441 labels for indices 0 through 1440 so both midnights get "M". An hour index such
     * as 900 gives 15 - 12, shown as "3", and non-hour indices get empty labels.
     */
    private void initXAxisValues() {
        mXVals = new ArrayList<>();
        for (int i = 0; i <= X_VALUES_NUMBER; i++) {
            if (isHour(i)) {
                int hours = i / 60;
                if (isMidnight(i)) {
                    mXVals.add("M");
                } else if (isNoon(i)) {
                    mXVals.add("N");
                } else {
                    mXVals.add("" + (hours < 12 ? hours : hours - 12) + "");
                }
            } else {
                mXVals.add("");
            }
        }
    }

    private boolean isNoon(int i) {
        return (i == 720);
    }

    private boolean isMidnight(int i) {
        return (i == 0 || i == 1440);
    }

    private boolean isHour(int i) {
        return (i % 60 == 0);
    }


    /**
     * Resets the day to entryCount off-duty entries (OffDuty ordinal + 1) at indices 0 to
     * entryCount - 1, shown against the full set of minute labels.
     */
    public void setData(int entryCount) {
        mCurrentXValuesNumber = entryCount;
        mMax = entryCount;
        mYVals = new ArrayList<>();
        for (int i = 0; i < mCurrentXValuesNumber; i ++) {
            mYVals.add(new Entry(DriverState.OffDuty.ordinal() + 1, i));
        }
        dataSets = new ArrayList<>();
        dataSets.add(createDataSet());
        LineData d = new LineData(mXVals, dataSets);
        setData(d);
    }

    private int mLeftCorrection = 0;
    private int mRightCorrection = 0;

    /**
     * Calculate how many elements are to skip on left and right
     */
    private void calculateCorrection(int xMinIndex, int xMaxIndex) {
        // Counts adjacent entries sharing an x index. A duplicate before xMinIndex adds to both
        // counters, and one at xMinIndex or inside the range adds only to the right counter.
        // Duplicates at both ends add one more to the right. Nothing here resets the counters;
        // createChartForParts zeroes them.
        boolean isLeftEqual = false;
        boolean isRightEqual = false;
        for(int i = 0; i < mYVals.size() - 1; i++) {
            if (mYVals.get(i).getXIndex() == mYVals.get(i + 1).getXIndex()) {
                if (mYVals.get(i).getXIndex() < xMinIndex) {
                    mLeftCorrection++;mRightCorrection++;
                }
                else if (mYVals.get(i).getXIndex() == xMinIndex) {
                    isLeftEqual = true;mRightCorrection++;
                }
                else if (mYVals.get(i).getXIndex() == xMaxIndex) {
                    isRightEqual = true;
                }
                else if (mYVals.get(i).getXIndex() > xMinIndex && mYVals.get(i).getXIndex() < xMaxIndex) {
                    mRightCorrection++;
                }
            }
        }
        if (isLeftEqual && isRightEqual) {
            mRightCorrection++;
        }
    }

    private LineDataSet createDataSet() {
        LineDataSet set1 = new LineDataSet(mYVals, mContext.getString(R.string.chart_title));
        set1.setColor(Color.parseColor("#C92100"));
        set1.setCircleColor(Color.parseColor("#101010"));
        set1.setLineWidth(3f);
        set1.setCircleSize(3f);
        set1.setDrawCircleHole(false);
        set1.setValueTextSize(9f);
        set1.setFillAlpha(65);
        set1.setValueTextColor(Color.parseColor("#101010"));
        set1.setFillColor(Color.parseColor("#101010"));
        set1.setDrawCircles(false);
        set1.setDrawValues(false);
        return set1;
    }

    /**
     * Converts minutes to indices by dividing by STEP; with STEP 1, minute 480 is index 480.
     */
    public void createChartForMinutes(int startIndex, int endIndex, DriverState driverState, boolean isOilFieldWaiting) {
        createChartForParts(startIndex / STEP, endIndex / STEP, driverState, isOilFieldWaiting);
    }

    /**
     * Stores the range without redrawing; it takes effect on the next createChartForParts.
     */
    public void setReadOnlyRange(int startIndex, int endIndex, DriverState driverState, boolean isOilFieldWaiting) {
        mReadOnlyStates.add(new PositionState(startIndex, endIndex, driverState, isOilFieldWaiting));
    }

    /**
     * The requested range is written first and the read-only ranges after it, so a read-only range
     * wins any overlap. The correction counters are zeroed and the corner points rebuilt only
     * after the new data is set.
     */
    public void createChartForParts(int startIndex, int endIndex, DriverState driverState, boolean isOilFiledWaiting) {
        overrideXValues(startIndex, endIndex, driverState, isOilFiledWaiting);
        for (PositionState positionState : mReadOnlyStates) {
            overrideXValues(positionState.mStartTime, positionState.mEndTime, positionState.mDriverState, positionState.mIsOilFieldWaiting);
        }
        dataSets = new ArrayList<>();
        dataSets.add(createDataSet());
        LineData d = new LineData(mXVals, dataSets);

        clear();
        setData(d);
        invalidate();
        mLeftCorrection = 0;
        mRightCorrection = 0;
        getLines();
    }

    /**
     * Rewrites mYVals in three parts: the entries before startIndex are kept, startIndex to
     * endIndex take the new value, and the tail is either kept or filled. With 1440 entries and
     * range 480–600 under the oil-field rule or for today's log, indices 480 to 1439 all take the
     * new state.
     */
    private void overrideXValues(int startIndex, int endIndex, DriverState driverState, boolean isOilFiledWaiting) {
        List<Entry> recalculated = new LinkedList<>();
        Collections.sort(mYVals, new Comparator<Entry>() {
            @Override
            public int compare(Entry lhs, Entry rhs) {
                return lhs.getXIndex() - rhs.getXIndex();
            }
        });
        if (startIndex == endIndex) return;

        if (startIndex != 0) {
            if (mYVals == null || mYVals.isEmpty()) return;
            if (startIndex > mYVals.size()) startIndex = mYVals.size();
            recalculated.addAll(mYVals.subList(0, startIndex));
        }

        // Both ends are inclusive; under the oil-field rule a waiting range gets value 0 instead
        // of the state value.
        for (int i = startIndex; i <= endIndex; i ++) {
            if (RulesHolder.getInstance().getExceptionTypes().contains(ExceptionTypes.OilFieldException)) {
                recalculated.add(new Entry(isOilFiledWaiting ? 0 : driverState.ordinal() + 1, i));
            } else {
                recalculated.add(new Entry(driverState.ordinal() + 1, i));
            }

        }

        // Without the oil-field rule and for a past day, entries after endIndex keep their old
        // states, so only the selected range changes.
        if (endIndex < mCurrentXValuesNumber - 1) {
            if (RulesHolder.getInstance().getExceptionTypes().contains(ExceptionTypes.OilFieldException)) {
                for (int i = endIndex + 1; i < mCurrentXValuesNumber; i++) {
                    recalculated.add(new Entry(isOilFiledWaiting ? 0 : driverState.ordinal() + 1, i));
                }
            } else if (RulesHolder.isToday(mDay)) {
                for (int i = endIndex + 1; i < mCurrentXValuesNumber; i++) {
                    recalculated.add(new Entry(isOilFiledWaiting ? 0 : driverState.ordinal() + 1, i));
                }
            } else {
                if (endIndex + 1 < mYVals.size())
                    recalculated.addAll(mYVals.subList(endIndex + 1, mYVals.size()));
            }

        }
        // recalculated already holds the kept entries taken from the subList views, so clearing
        // mYVals here does not lose them.
        mYVals.clear();
        mYVals.addAll(recalculated);
    }

    /**
     * Returns the corner points from getLines, not the per-index entries; the list is the chart's
     * own and is rebuilt on each edit.
     */
    public List<Entry> getYValues() {
        return mChartPoints;
    }

    private static List<LineDataSet> toList(LineDataSet set) {
        List<LineDataSet> list = new ArrayList<>();
        list.add(set);
        return list;
    }

    /**
     * Keeps the first and last entry. At each change of value between neighbours, it adds a corner
     * with the old value at the new index, then the new entry. Values 1,1,3,3 at indices 0–3 give
     * corners (1,0), (1,2), (3,2), (3,3), which are the pairs 0–2 and 2–3.
     */
    private void getLines() {
        mChartPoints.clear();
        if (mYVals.isEmpty()) return;
        mChartPoints.add(mYVals.get(0));
        for (int i = 0; i < mYVals.size() - 1; i++) {
            if (mYVals.get(i).getVal() != mYVals.get(i + 1).getVal()) {
                mChartPoints.add(new Entry(mYVals.get(i).getVal(), mYVals.get(i + 1).getXIndex()));
                mChartPoints.add(mYVals.get(i + 1));
            }
        }
        mChartPoints.add(mYVals.get(mYVals.size() - 1));
        printEntries(mChartPoints);
    }

    /**
     * The marker layout must contain a TextView with id txt_marker, which drawMarkers fills with
     * the start time.
     */
    public void setSelectedMarkerViewLeft(SelectedMarkerView selectedMarkerViewLeft) {
        this.mSelectedmarkerViewLeft = selectedMarkerViewLeft;
        mTextViewLeft = (TextView) mSelectedmarkerViewLeft.findViewById(R.id.txt_marker);
    }
    public void setSelectedMarkerViewRight(SelectedMarkerView selectedMarkerViewRight) {
        this.mSelectedmarkerViewRight = selectedMarkerViewRight;
        mTextViewRight = (TextView) mSelectedmarkerViewRight.findViewById(R.id.txt_marker);
    }

    public DailyLogChartTouchListener chartTouchListener() {
        return (DailyLogChartTouchListener) mListener;
    }

    private void printEntries(List<Entry> yValues) {
        for (Entry entry : yValues) {
        }
    }

    @Override
    public void setFillFormatter(FillFormatter formatter) {
        if (formatter == null)
            mFillFormatter = new DefaultFillFormatter();
        else
            mFillFormatter = formatter;
    }

    @Override
    public FillFormatter getFillFormatter() {
        return mFillFormatter;
    }

    @Override
    public LineData getLineData() {
        return mData;
    }

    /**
     * Replays the saved entries in array order, each converted from minutes, so later entries
     * overwrite overlapping earlier ones. It does nothing until setAsDeafault has been called.
     */
    public void restoreDefault() {
        if (mDailyLogEntries == null) return;
        for (DailyLogEntry defaultSet : mDailyLogEntries) {
            createChartForMinutes(defaultSet.getStartTime().intValue(),
                    defaultSet.getEndTime().intValue(),
                    defaultSet.getDriverState(),
                    defaultSet.getOilFieldWaiting());
        }
    }

    public void setAsDeafault(DailyLogEntry[] dailyLogEntries) {
        mDailyLogEntries = dailyLogEntries;
    }

    public  int getMax() {
        return mMax;
    }

    public void setOnSelectionChanaged(Runnable runnable) {
        mOnSectionChanged = runnable;
    }

    /**
     * Rebuilds the saved log, then applies the highlighted range with the touch listener's driver
     * state and no oil-field waiting; both highlighters must be set.
     */
    public void updateDatSet() {
        restoreDefault();
        createChartForParts(getLeftHighlighter().getXIndex(),
                getRightHighlighter().getXIndex(),
                chartTouchListener().getDriverState(),
                false);
    }

    public void notifySelectionChanged() {
        if (mOnSectionChanged != null) {
            mOnSectionChanged.run();
        }
    }

    /**
     * Log date that overrideXValues passes to RulesHolder.isToday when choosing how to fill the
     * tail.
     */
    public void setLogDate(String logDate) {
        mDay = logDate;
    }

}
