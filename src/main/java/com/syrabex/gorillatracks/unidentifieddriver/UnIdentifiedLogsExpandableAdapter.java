/*
 * Feeds an ExpandableListView with unidentified-driver daily logs, one group per day and a single
 * child per group. addAll must run first. It fills a day-to-log map and a separate list of day
 * keys sorted in reverse string order, and a group position indexes that list to find its log.
 * Group rows show the weekday and the formatted date of the log's day. Each child row draws a
 * DailyLogChart that starts as all off duty and then overlays every log entry in sorted order.
 */
package com.syrabex.gorillatracks.unidentifieddriver;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.controldailylog.DailyLogChart;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLog;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLogEntry;
import com.syrabex.gorillatracks.BaseContentFragmentHolderActivity;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DailyLogEditFragment;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UnIdentifiedLogsExpandableAdapter extends BaseExpandableListAdapter {

    /**
     * Holds one log per day string; if addAll receives two logs for the same day, the later one
     * replaces the earlier.
     */
    private Map<String, UnIdentifiedDailyLog> mLogs = new HashMap<String, UnIdentifiedDailyLog>();
    /**
     * Day keys in display order; each key appears once and matches a key in mLogs.
     */
    private List<String> mDays = new ArrayList<String>();

    private final BaseContentFragmentHolderActivity mContext;

    public UnIdentifiedLogsExpandableAdapter(BaseContentFragmentHolderActivity context) {
        mContext = context;
    }

    @Override
    public int getGroupCount() {
        // Counting the map gives the same number as mDays, because addAll adds each distinct day
        // to both.
        return mLogs.size();
    }

    @Override
    public int getChildrenCount(int i) {
        // Every day has exactly one child: the chart row built in getChildView.
        return 1;
    }

    @Override
    public Object getGroup(int i) {
        return mLogs.get(mDays.get(i));
    }

    @Override
    public Object getChild(int groupPosition, int i2) {
        // The child shares its group's log object, since the chart is drawn from the whole day.
        return getGroup(groupPosition);
    }

    @Override
    public long getGroupId(int i) {
        return i;
    }

    @Override
    public long getChildId(int groupPosition, int i1) {
        // Multiplication binds first, so the id is groupPosition plus 100000; group 3 gets 100003,
        // apart from the group ids while there are fewer than 100000 groups.
        return groupPosition+1000*100;
    }

    @Override
    public boolean hasStableIds() {
        // Ids come from positions, not from the logs, so they shift when addAll reorders the days.
        return false;
    }

    @Override
    public boolean isChildSelectable(int i, int i2) {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean b, View convertView, ViewGroup viewGroup) {

        // Turns the group's day string back into a Calendar, which both text fields below are
        // formatted from.
        Calendar date = DateFormatter.getDateFromDateStr(((UnIdentifiedDailyLog) getGroup(groupPosition)).getmDay());

        LayoutInflater inflater = LayoutInflater.from(mContext);
        // A new row is inflated on each call; convertView is not reused.
        View view = inflater.inflate(R.layout.unidentified_logs, viewGroup, false);

        ((TextView)(view.findViewById(R.id.weekday_txt))).setText(DateFormatter.getDayOfWeek(date,mContext));
        ((TextView)(view.findViewById(R.id.date_txt))).setText(
                DateFormatter.getFormattedDate(date,mContext));

        return view;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, final ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.unidentified_log_graph, parent, false);
        final UnIdentifiedDailyLog log = (UnIdentifiedDailyLog) getGroup(groupPosition);

        // The holder only collects this row's views for the setup below; it is not stored on the
        // view.
        ViewHolder viewHolder = new ViewHolder();
        viewHolder.mChart = (DailyLogChart)view.findViewById(R.id.chart);
        viewHolder.mClickableView = view.findViewById(R.id.view_clickable);
        viewHolder.mApproveButton = view.findViewById(R.id.btn_approve);
        viewHolder.mRejectButton = view.findViewById(R.id.btn_reject);
        viewHolder.mRejectApproveView = view.findViewById(R.id.lyt_approve);

        viewHolder.mClickableView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view) {
                }
            });
        // Only the log for the current day is cut at the current minute.
        Calendar now = RulesHolder.getInstance().getCalendar();
        Calendar logDay = DateFormatter.getDateFromDateStr(log.getmDay());
        // Year and day of year together match one calendar date, so the same day in another year
        // gets the full-day chart.
        if (logDay.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && logDay.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
        {
            // today's chart only extends up to the current time
            int minutes = (int)RulesHolder.getMinutes(RulesHolder.getInstance().getCalendar());
            // The chart is sized to the minutes value for now and filled off duty from 0 up to it.
            viewHolder.mChart.setData(minutes);
            viewHolder.mChart.createChartForParts(0, minutes, DriverState.OffDuty, false);

        }
        else
        {
            // Other days use the chart's full X_VALUES_NUMBER range, all off duty, before the
            // entries are laid over it.
            viewHolder.mChart.setData(DailyLogChart.X_VALUES_NUMBER);
            viewHolder.mChart.createChartForParts(0, DailyLogChart.X_VALUES_NUMBER, DriverState.OffDuty, false);
        }
        // Sorting a copy in the entries' natural order leaves the log's own list untouched.
        LinkedList<UnIdentifiedDailyLogEntry> entries=new LinkedList<UnIdentifiedDailyLogEntry>(log.getmEntries());
        Collections.sort(entries);

        for(UnIdentifiedDailyLogEntry entry : entries){
            // Each entry's start and end times, as ints, and its driver state go to the chart on
            // top of the off-duty base set above.
            viewHolder.mChart.createChartForMinutes(entry.getmStartTime().intValue(), entry.getmEndTime().intValue(), entry.getmDriverState(), false);
        }

        // Clearing the touch listener leaves the chart with no touch handling in this row.
        viewHolder.mChart.setOnTouchListener(null);

        viewHolder.mApproveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        viewHolder.mRejectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return view;
    }


    private void startDailyLogStatesEditFragment(DailyLog dailyLog) {
        DailyLogEditFragment fragment = DailyLogEditFragment.create(dailyLog.getId());
        mContext.startFragmentWithStacking(fragment);
    }

    static class ViewHolder {
        DailyLogChart mChart;
        View mClickableView;
        View mApproveButton;
        View mRejectButton;
        View mRejectApproveView;
    }

    /**
     * Replaces all content: both collections are cleared first, so a second call never mixes old
     * and new days; input order matters only for duplicate days, where the last log wins.
     */
    public void addAll(LinkedList<UnIdentifiedDailyLog> unidentiedDailyLogs) {
        mDays.clear();
        mLogs.clear();

        for(UnIdentifiedDailyLog log : unidentiedDailyLogs)
        {
            String day = log.getmDay();
            if (!mDays.contains(day)) {
                mDays.add(day);
            }
            mLogs.put(day, log);

        }

        // Reverse natural order puts the greatest day string first; notifyDataSetChanged then
        // makes the list re-query its groups.
        Collections.sort(mDays,Collections.reverseOrder());
        notifyDataSetChanged();
    }

}
