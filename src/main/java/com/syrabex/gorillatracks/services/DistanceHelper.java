/*
 * Computes distance driven by the current driver, taken either from stored position rows or from a
 * daily log's entries. The position-based queries sum the distance column for the current user id
 * over a timestamp window that excludes its start and includes its end. For a daily log, the cycle
 * rule chooses between that query, over the log day, and a sum of the log's qualifying driving
 * entries.
 */
package com.syrabex.gorillatracks.services;

import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.sql.SQLException;
import java.util.Calendar;

public class DistanceHelper {

    /**
     * Sums distance over the window (start, end]. When no rows match, the SQL sum is null, which
     * parseNotNull turns into 0.
     */
    public static double getDistance(long start, long end) throws SQLException {
        String[] result = DatabaseProvider.getInstance().getPositionDao().queryBuilder()
                .selectRaw("sum(distance)")
                .where()
                .eq("idDriver", RulesHolder.getInstance().getCurrentUserId())
                .and().gt("timestamp", start)
                .and().le("timestamp", end)
                .queryRawFirst();

        return DoublesHelper.parseNotNull(result[0]);
    }


    /**
     * A log whose cycle rule is local-radius is measured from positions over its day. Any other
     * log, including one with no cycle rule, is summed from its own entries.
     */
    public static double getDistance(DailyLog dailyLog) throws SQLException {

        Calendar logCalendar = DateFormatter.getDateFromDateStr(dailyLog.getDay());

        CycleRule cycleRule = dailyLog.getCycleRule();
        if (cycleRule != null && dailyLog.getCycleRule().isLocalRadius()) {
            // The window begins at hour 0, minute 0 of the parsed log day, so the query covers
            // that calendar day from midnight.
            logCalendar.set(Calendar.MINUTE, 0);
            logCalendar.set(Calendar.HOUR_OF_DAY, 0);
            long startTime = logCalendar.getTime().getTime();
            // distance over the 24 hours following the start of the log day
            String[] result = DatabaseProvider.getInstance().getPositionDao().queryBuilder()
                    .selectRaw("sum(distance)")
                    .where()
                    .eq("idDriver", RulesHolder.getInstance().getCurrentUserId())
                    .and().gt("timestamp", startTime)
                    .and().le("timestamp", startTime + 86400000L)
                    .queryRawFirst();
            Double distanceResult = DoublesHelper.parse(result[0]);
            // parse returns null only for an unparsable string, and a null sum already parses to
            // 0, so this branch never returns null.
            return distanceResult != null ? distanceResult : 0;
        }

        double totalDistance = 0d;
        // For example, Driving entries of 12.5 and 7.5 plus a Driving entry with a null odometer
        // and distance 3 give 20.0. The third entry fails the odometer check.
        for (DailyLogEntry entry : dailyLog.getEntries()) {
            // An entry counts only when it is Driving, has a positive odometer and has a positive
            // distance, so zero, negative and missing readings are all skipped.
            if (entry.getDriverState().equals(DriverState.Driving)
                    && entry.getOdometer() != null
                    && entry.getOdometer() > 0
                    && entry.getDistance() > 0
                    ) {
                totalDistance += entry.getDistance();
                ConnectionLog.d("DistanceHelper", "Distance in driving entry (" +
                        dailyLog.getDay() + "): " + entry.getDistance());
            }
        }
        ConnectionLog.d("DistanceHelper", "Total distance calculated (" +
                dailyLog.getDay() + "): " + totalDistance);

        return totalDistance;
    }
}
