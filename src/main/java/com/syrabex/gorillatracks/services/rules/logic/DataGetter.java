/*
 * Loads the current driver's daily logs from the database and flattens them into a day-by-day list
 * of LogRecord entries. It also offers list passes used around that list: cutting after a control
 * point index and merging neighbouring records. getData fills gaps so every day from the first to
 * the last log is covered, padding with OffDuty time. cutFromCP takes an index such as one
 * returned by a CPCounter's getCP. The merge methods combine adjacent records into one with summed
 * length and distance.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.j256.ormlite.stmt.Where;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class DataGetter {

	/**
	 * The query keeps the current user's non-pending logs dated after the fourteen-day window
	 * start and up to today, ordered by day ascending so the gap filling below can walk forward.
	 */
	public List<LogRecord> getData(CycleRule cycleRule) throws SQLException {

        List<LogRecord> result = new LinkedList<>();

        String todayLogStr = DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar());
        Where where = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder().orderBy("day", true).where()
                .ne("pending", true)
                .and().eq("idDriver", RulesHolder.getInstance().getCurrentUserId())
                .and().gt("day", DateFormatter.getFourteenDaysWindowDateString())
                .and().le("day", todayLogStr);

        //local radius logs are counted separately from the other cycles
        if (cycleRule.isLocalRadius()) {
            where = where.and().eq("cycleRule", CycleRule.LOCAL_RADIUS.ordinal());
        } else {
            where = where.and().ne("cycleRule", CycleRule.LOCAL_RADIUS.ordinal());
        }

        List<DailyLog> dailyLogsCycle = where.query();

        if(dailyLogsCycle.size() > 0){
            Calendar cal = null;
            int logLength = 0;
            for (DailyLog dLog :
                    dailyLogsCycle) {
                // cal tracks the day being emitted. For each later log, the previous day is topped
                // up with OffDuty to a full day, then each missing day between gets a full-day
                // OffDuty record. Example: a log with 10 hours of entries followed by a log three
                // days later yields 14 hours off on the first day and two full off days before the
                // next log's entries.
                if (cal == null){
                    cal = DateFormatter.getDateFromDateStr(dLog.getDay());
                } else {
                    Calendar calToday = DateFormatter.getDateFromDateStr(dLog.getDay());
                    int minutesLeft = Counter.DEFAULT_MINUTES_IN_HOUR * Counter.DEFAULT_HOURS_IN_DAY - logLength;

                    if(logLength < Counter.DEFAULT_MINUTES_IN_HOUR * Counter.DEFAULT_HOURS_IN_DAY){
                        result.add(new LogRecord(DriverState.OffDuty, minutesLeft, DateFormatter.getFormattedDate(cal), false, false, 0));
                    }

                    cal.add(Calendar.DAY_OF_YEAR, 1);

                    if (cal.before(calToday)){
                        while (cal.before(calToday)){
                            result.add(new LogRecord(DriverState.OffDuty, Counter.DEFAULT_MINUTES_IN_HOUR * Counter.DEFAULT_HOURS_IN_DAY, DateFormatter.getFormattedDate(cal), false, false, 0));
                            cal.add(Calendar.DAY_OF_YEAR, 1);
                        }
                    }
                }

                LinkedList<DailyLogEntry> recordsCycle = new LinkedList<>(dLog.getEntries());
                // Entries are put in their natural order before their lengths (end minus start)
                // are appended under cal's day. logLength sums them for the next iteration's
                // top-up, so the last log is never topped up.
                Collections.sort(recordsCycle);

                logLength = 0;
                for (DailyLogEntry rec :
                        recordsCycle) {
                    result.add(new LogRecord(rec.getDriverState(), (int) (rec.getEndTime() - rec.getStartTime()), DateFormatter.getFormattedDate(cal), rec.getOilFieldWaiting(), rec.getAdverseDrivingCondition(), rec.getDistance()));
                    logLength += rec.getEndTime() - rec.getStartTime();
                }
            }
        }

        return result;
	}

    //keeps only the records after the control point; CP = -1 keeps everything
    public List<LogRecord> cutFromCP(List<LogRecord> records, int controlPoint){
        // Works by position: with controlPoint 2, records 0 to 2 are dropped and the rest kept in
        // order; a controlPoint at or past the last index yields an empty list.
        List<LogRecord> result = new LinkedList<>();

        int i = 0;
        for (LogRecord rec :
                records) {
            if (i > controlPoint) {
                result.add(rec);
            }
            i++;
        }

        return result;
    }

    //merge consequent same events
    public List<LogRecord> mergeSame(List<LogRecord> records) {
        // Neighbours merge only when state and both flags match. The merged record keeps the first
        // day and flags, adds lengths and distances, and stores the latest piece's length as
        // spanned minutes. Example: OnDuty 30 then OnDuty 45 becomes a single OnDuty 75.
        List<LogRecord> result = new LinkedList<>();

        LogRecord lastRec = null;
        for (LogRecord rec :
                records) {

            if (lastRec != null){
                if (lastRec.getDriverState() == rec.getDriverState() &&
                        lastRec.isOilFieldWaiting() == rec.isOilFieldWaiting() &&
                        lastRec.isAdverseDrivingCondition() == rec.isAdverseDrivingCondition())   {
                    lastRec = new LogRecord(lastRec.getDriverState(), lastRec.getLength() + rec.getLength(),
                            lastRec.getDay(), rec.getLength(), lastRec.isOilFieldWaiting(),
                            lastRec.isAdverseDrivingCondition(), lastRec.getDistance() + rec.getDistance());
                } else {
                    result.add(lastRec);
                    lastRec = rec;
                }
            } else {
                lastRec = rec;
            }

        }

        if(lastRec != null){
            result.add(lastRec);
        }

        return result;
    }

    //merge consequent not driving events
    public List<LogRecord> mergeNotDriving(List<LogRecord> records) {
        // Driving and OnDuty records are never merged, not even with each other. Consecutive
        // records of the same other state merge regardless of their oil-field or adverse flags,
        // summing as mergeSame does. Example: OffDuty 60, OffDuty 30, Driving 120 gives OffDuty
        // 90, Driving 120.
        List<LogRecord> result = new LinkedList<>();

        LogRecord lastRec = null;
        for (LogRecord rec :
                records) {

            if (lastRec != null){

                if (rec.getDriverState() == DriverState.Driving || rec.getDriverState() == DriverState.OnDuty){
                    result.add(lastRec);
                }
                else if (rec.getDriverState() == lastRec.getDriverState()) {
                    lastRec = new LogRecord(lastRec.getDriverState(), lastRec.getLength() + rec.getLength(),
                            lastRec.getDay(), rec.getLength(), lastRec.isOilFieldWaiting(),
                            lastRec.isAdverseDrivingCondition(), lastRec.getDistance() + rec.getDistance());
                    continue;
                } else {
                    result.add(lastRec);
                }

            }

            lastRec = rec;
        }

        if(lastRec != null){
            result.add(lastRec);
        }

        return result;
    }
}
