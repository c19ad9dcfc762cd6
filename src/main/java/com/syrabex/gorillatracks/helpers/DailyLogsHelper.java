/*
 * Static helpers that query a driver's daily logs through ORMLite, repair and save their
 * duty-status entries, and turn entries into chart segments or a per-slot state array. showLogs
 * drives the list screen. It initialises the day, runs the incomplete, invalidated, signed and
 * pending queries on one shared query builder, merges the first three newest day first, and hands
 * them with the pending logs to the expandable adapter. Entry start and end times are used on one
 * scale throughout: the same scale as minutesOfDay, and the index into fillStatesArray's result.
 */
package com.syrabex.gorillatracks.helpers;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;

import androidx.fragment.app.FragmentManager;

import com.app.fleetlocate.R;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.syrabex.controldailylog.DailyLogChart;
import com.syrabex.controldailylog.data.Entry;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.BaseContentFragmentHolderActivity;
import com.syrabex.gorillatracks.driverscreens.dailylogs.adapters.DailyLogsExpandableAdapter;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class DailyLogsHelper {
    /**
     * Four conditions are joined with and: not pending, owned by this driver, no externalId yet,
     * and invalidated either null or false. Ordering comes from whoever built the Where; showLogs
     * passes one already ordered by day descending.
     */
    public static List<DailyLog> getIncompleteDailyLogs(Where<DailyLog, Long> logsQuery, Long idDriver) throws SQLException {
        return logsQuery.and(
                logsQuery.ne("pending", true),
                logsQuery.eq("idDriver", idDriver),
                logsQuery.isNull("externalId"),
                logsQuery.or(logsQuery.isNull("invalidated"), logsQuery.eq("invalidated", false))).query();
    }

    /**
     * Unlike getIncompleteDailyLogs, this query does not filter on externalId, so a log that has
     * one but is flagged invalidated is returned here.
     */
    public static List<DailyLog> getInvalidatedDailyLogs(QueryBuilder<DailyLog, Long> queryBuilder, Long currentUserId) throws SQLException {
        return queryBuilder.orderBy("day", false).where()
                .ne("pending", true)
                .and()
                .eq("idDriver", currentUserId)
                .and()
                .eq("invalidated", true)
                .query();
    }

    /**
     * The day column is compared with the window start string, so the day format DateFormatter
     * produces must sort in the same order as the dates for the ge filter to cut at the right day.
     */
    public static List<DailyLog> getSignedDailyLogs(QueryBuilder<DailyLog, Long> logsQuery, String currentWeek, Long idDriver) throws SQLException {
        return logsQuery.orderBy("day", false).where()
                .ne("pending", true)
                .and()
                .eq("idDriver", idDriver)
                .and()
                .isNotNull("externalId")
                .and()
                .ge("day", currentWeek)
                .query();
    }

    /**
     * Pending logs are returned whatever their externalId or invalidated values are; showLogs
     * keeps them apart from the merged summary.
     */
    public static List<DailyLog> getPendingDailyLogs(QueryBuilder<DailyLog, Long> logsQuery, Long idDriver) throws SQLException {
        return logsQuery.orderBy("day", false).where()
                .eq("pending", true)
                .and()
                .eq("idDriver", idDriver)
                .query();
    }

    /**
     * Maps a chart Y value to a state: 1 is OnDuty, 2 is Driving and 3 is SleepingBerth. Any other
     * value, including 0 or a negative, gives OffDuty. fillStatesArray passes the chart value
     * truncated to int, so 2.0 becomes Driving.
     */
    public static DriverState driverStateByIndex(int index) {
        switch (index) {
            default: {
                return DriverState.OffDuty;
            }
            case 1: {
                return DriverState.OnDuty;
            }
            case 2: {
                return DriverState.Driving;
            }
            case 3: {
                return DriverState.SleepingBerth;
            }
        }
    }

    /**
     * Makes the sorted entries contiguous. Each start is set to the previous entry's end, and the
     * first start to 0. An end that falls before its new start is raised to it, and every end is
     * capped at minutesOfDay. For example, with minutesOfDay 1440, entries 0–300, 310–200 and
     * 200–1500 become 0–300, 300–300 and 300–1440. Only entries that changed are written back,
     * through the shared DAO from DatabaseProvider.
     */
    public static void checkConstraintsForEntries(DailyLog dailyLog, long minutesOfDay) throws SQLException {
        long lastEndTime = 0;
        // The entries are copied before sorting, so the log's own collection keeps its order and
        // only this list follows DailyLogEntry's natural ordering.
        ArrayList<DailyLogEntry> entries = new ArrayList<>(dailyLog.getEntries());

        Collections.sort(entries);

        for (DailyLogEntry entry : entries) {
            boolean wasChanged = false;
            // The start time is unboxed for this comparison, so an entry with a null start time
            // throws here.
            if (entry.getStartTime() != lastEndTime) {
                wasChanged = true;
                entry.setStartTime(lastEndTime);
            }

            if (entry.getEndTime() < lastEndTime) {
                wasChanged = true;
                entry.setEndTime(lastEndTime);
            }

            if (entry.getEndTime() > minutesOfDay) {
                wasChanged = true;
                entry.setEndTime(minutesOfDay);
            }

            lastEndTime = entry.getEndTime();
            if (wasChanged)
                DatabaseProvider.getInstance().getDailyLogEntryDao().update(entry);
        }
    }

    /**
     * Each entry is deleted by id on its own. A failing delete is only printed and the loop goes
     * on, so some entries can remain after the call.
     */
    public static void deleteOldDailyLogEntries(final Collection<DailyLogEntry> statesPositionList, final Dao<DailyLogEntry, Long> entryDao) {
        for (Iterator<DailyLogEntry> iterator = statesPositionList.iterator(); iterator.hasNext(); ) {
            DailyLogEntry statePosition = iterator.next();
            try {
                entryDao.deleteById(statePosition.getId());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each entry is inserted or updated on its own. A failure is printed and skipped, so the
     * remaining entries are still saved.
     */
    public static void saveNewDailyLogEntries(final List<DailyLogEntry> states, final Dao<DailyLogEntry, Long> entryDao) {
        for (Iterator<DailyLogEntry> iterator = states.iterator(); iterator.hasNext(); ) {
            DailyLogEntry state = iterator.next();
            try {
                entryDao.createOrUpdate(state);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Today's log for the current user, matched on the formatted date. The day is initialised
     * first, as showLogs does, so the log exists once the user has a vehicle.
     */
    public static DailyLog getDailyLogForToday(final QueryBuilder<DailyLog, Long> qb) throws SQLException {
        RulesHolder.getInstance().initDay();
        List<DailyLog> todayLogs = qb.orderBy("day", false).where()
                .eq("idDriver", RulesHolder.getInstance().getCurrentUserId())
                .and()
                .eq("day", getTodayDate())
                .query();
        // An empty result throws IndexOutOfBoundsException. If several logs share today's date,
        // the first one the query returns is used, since ordering by day cannot separate them.
        DailyLog todayLog = todayLogs.get(0);
        return todayLog;
    }

    /**
     * An update failure is only printed, so the caller cannot tell that the log was not saved.
     */
    public static void saveUpdatedDailyLog(DailyLog todayLog, Dao<DailyLog, Long> dao) {
        try {
            dao.update(todayLog);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a per-slot state array in two passes. First, read-only entries are painted from their
     * start up to, but not including, their safe end. Then each pair of chart dots overwrites its
     * range, with both ends included. Chart edits therefore win over read-only entries wherever
     * they overlap.
     */
    public static DriverState[] fillStatesArray(DriverState[] result, DailyLogChart mChart, DailyLog mDailyLog) {
        List<Entry> values = mChart.getYValues();

        for (DailyLogEntry entry : mDailyLog.getEntries()) {
            if (entry.getReadOnly() != null && entry.getReadOnly()) {
                int start = entry.getStartTime().intValue();
                int end = entry.getSafeEndTime().intValue();
                DriverState state = entry.getDriverState();

                // Indices are clamped to the array. With length 1440, an entry from 1500 to 1600
                // becomes fill(1439, 1440) and paints only the last slot.
                Arrays.fill(result, Math.min(result.length - 1, start),
                        Math.min(result.length, end), state);
            }
        }

        // Chart values are read as start/end pairs. The bound of size minus 1 skips a trailing
        // unpaired value.
        for (int i = 0; i < values.size() - 1; i += 2) {
            Entry startDot = values.get(i);
            Entry endDot = values.get(i + 1);

            // Chart x indices are scaled by DailyLogChart.STEP into array slots. The end gets +1
            // below so that the end dot's slot is included.
            int start = startDot.getXIndex() * DailyLogChart.STEP;
            int end = endDot.getXIndex() * DailyLogChart.STEP;
            DriverState state = driverStateByIndex((int) startDot.getVal());
            Arrays.fill(result, Math.min(result.length - 1, start),
                    Math.min(result.length, end + 1), state);
        }
        return result;
    }

    /**
     * Draws each entry as a chart segment in list order, using the safe end time so that an entry
     * without a set end can still be drawn.
     */
    public static void createChart(List<DailyLogEntry> dailyLogEntries, final DailyLogChart dailyLogChart) {
        for (DailyLogEntry dailyLogEntry : dailyLogEntries) {
            dailyLogChart.createChartForMinutes(dailyLogEntry.getStartTime().intValue(), dailyLogEntry.getSafeEndTime().intValue(), dailyLogEntry.getDriverState(), dailyLogEntry.getOilFieldWaiting());
        }
    }

    /**
     * Returns a sorted copy of the log's entries, or an empty list when the log or its entries are
     * null; callers use the returned list.
     */
    public static List<DailyLogEntry> fillStates(List<DailyLogEntry> result, final DailyLog dailyLog) {
        List<DailyLogEntry> dailyLogEntries;
        if (dailyLog == null || dailyLog.getEntries() == null) {
            dailyLogEntries = new LinkedList<>();
        } else {
            dailyLogEntries = new LinkedList<>(dailyLog.getEntries());
        }

        Collections.sort(dailyLogEntries);
        return dailyLogEntries;
    }

    /**
     * The array is sized exactly to the list, so toArray fills it in place and returns it.
     */
    public static DailyLogEntry[] fillDailyLogEntries(final List<DailyLogEntry> mDailyLogEntries) {
        DailyLogEntry[] result = new DailyLogEntry[mDailyLogEntries.size()];
        mDailyLogEntries.toArray(result);

        return result;
    }

    /**
     * "Today" means the date of RulesHolder's calendar, formatted by DateFormatter, not a fresh
     * read of the device clock.
     */
    public static boolean isToday(String key) {
        return DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar()).equals(key);
    }

    private static String getTodayDate() {
        return DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar());
    }


    public static void showLogs(View view, Context context, FragmentManager fragmentManager, DailyLogsExpandableAdapter.ApproveRejectCallback approveRejectCallback) {
        ExpandableListView clv = view.findViewById(R.id.lst_dailylogs);
        DailyLogsExpandableAdapter adapter = new DailyLogsExpandableAdapter((BaseContentFragmentHolderActivity) context, fragmentManager,
                approveRejectCallback);
        try {
            RulesHolder rh = RulesHolder.getInstance();
            rh.initDay();

            final QueryBuilder<DailyLog, Long> qb
                    = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder();
            // One query builder is shared by all four queries. The first receives a Where already
            // ordered by day, and the other helpers build their own where on the same builder.
            List<DailyLog> incompleteDailyLogs = getIncompleteDailyLogs(qb.orderBy("day", false).where(), rh.getCurrentUserId());
            List<DailyLog> invalidatedDailyLogs = getInvalidatedDailyLogs(qb, rh.getCurrentUserId());
            // For the four Canadian cycle rules, signed logs are shown from a fourteen-day window.
            // For every other cycle the window is eight days.
            List<DailyLog> signedDailyLogs = getSignedDailyLogs(qb, RulesHolder.getInstance().getCycleType() == CycleRule.CANADA_70_7_NORTH
                            || RulesHolder.getInstance().getCycleType() == CycleRule.CANADA_70_7_SOUTH
                            || RulesHolder.getInstance().getCycleType() == CycleRule.CANADA_120_14_NORTH
                            || RulesHolder.getInstance().getCycleType() == CycleRule.CANADA_120_14_SOUTH
                            ? DateFormatter.getFourteenDaysWindowDateString()
                            : DateFormatter.getEightDaysWindowDateString(),
                    rh.getCurrentUserId());
            List<DailyLog> pendingLogs = getPendingDailyLogs(qb, rh.getCurrentUserId());

            // Incomplete, invalidated and signed logs go into one list, while pending logs are
            // passed to the adapter separately.
            final LinkedList<DailyLog> summary = new LinkedList<>(incompleteDailyLogs);
            summary.addAll(invalidatedDailyLogs);
            summary.addAll(signedDailyLogs);
            // Days are compared as strings in reverse, so the newest day comes first as long as
            // the day format sorts lexically. A null day would throw here.
            Collections.sort(summary, new Comparator<DailyLog>() {
                @Override
                public int compare(DailyLog lhs, DailyLog rhs) {
                    final String ldate = lhs.getDay();
                    final String rdate = rhs.getDay();
                    return rdate.compareTo(ldate);
                }
            });
            adapter.addAll(summary, pendingLogs);
            clv.setAdapter(adapter);
            clv.expandGroup(0);
            // Tapping a row toggles that row's lyt_details between GONE and VISIBLE.
            clv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final View item = view.findViewById(R.id.lyt_details);
                    final int visibilityValue = item.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
                    item.setVisibility(visibilityValue);
                }
            });
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * The array passed in is replaced by a new one sized to the log's entry collection, which is
     * then copied into it.
     */
    public static DailyLogEntry[] statesToArray(DailyLog mDailyLog, DailyLogEntry[] result) {
        ForeignCollection<DailyLogEntry> states = mDailyLog.getEntries();
        result = new DailyLogEntry[states.size()];
        states.toArray(result);
        return result;
    }
}
