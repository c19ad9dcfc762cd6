/*
 * Shared helpers that sum log record lengths, in minutes since HOUR is 60, either by driver state
 * or through a Filter; the rule classes extend this class and call them. A Filter pairs a match
 * test with changeLength, which defaults to the full length and can be overridden to cap what a
 * record contributes. Several helpers copy the list into a LinkedList and reverse it so they can
 * sum the trailing run of matching records up to the first mismatch, leaving the caller's list
 * unchanged. Others find the end of the last long-enough break and total what follows it.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.DriverState;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Counter
{
    /**
     * Helpers here call changeLength only for records that pass isGood; getCompletedEventLength,
     * getMaxAllowedDrivingEventIndex and getBreakEventLength ignore it and add raw lengths.
     */
    public abstract static class Filter
    {
        public int changeLength(LogRecord record)
        {
            return record.getLength();
        }

        public abstract boolean isGood(LogRecord record);
    }


    public static final int HOUR = 60;
    public static final int DEFAULT_MINUTES_IN_HOUR = HOUR;
    public static final int DEFAULT_HOURS_IN_DAY = 24;
    private static Filter mFilerDR = new Filter()
    {
        @Override
        public boolean isGood(LogRecord record)
        {
            return record.getDriverState() == DriverState.Driving;
        }
    };

    /**
     * On-duty, off-duty and sleeper records all count as break time; any other state, such as
     * Driving, interrupts a break.
     */
    private static Filter mFilterBreakEvent = new Filter()
    {
        @Override
        public boolean isGood(LogRecord record)
        {
            return record.getDriverState() == DriverState.OnDuty
                    || record.getDriverState() == DriverState.OffDuty
                    || record.getDriverState() == DriverState.SleepingBerth;
        }
    };

    public int getSum(List<LogRecord> records, DriverState driverState)
    {
        int sum = 0;
        for (LogRecord record : records)
            if (record.getDriverState() == driverState)
            {
                sum += record.getLength();
            }
        return sum;
    }

    /**
     * Unlike getLatestSum, this counts matching records anywhere in the list, each through
     * changeLength.
     */
    public static int getSum(List<LogRecord> records, Filter filter)
    {
        int sum = 0;
        for (LogRecord record : records)
        {
            if (filter.isGood(record))
                sum += filter.changeLength(record);
        }
        return sum;
    }

    public static int getFullSum(List<LogRecord> records)
    {
        int sum = 0;
        for (LogRecord record : records)
        {
            sum += record.getLength();
        }
        return sum;
    }

    /**
     * Records shorter than minLength are skipped whole, not trimmed.
     */
    public int getSum(List<LogRecord> records, DriverState driverState, int minLength)
    {
        int sum = 0;
        for (LogRecord record : records)
            if (record.getLength() >= minLength && record.getDriverState() == driverState)
            {
                sum += record.getLength();
            }
        return sum;
    }

    /**
     * Sums the trailing run of matching records, e.g. [OFF 60, DR 30, OFF 20, OFF 10] with an
     * off-duty filter gives 30; an empty list gives 0.
     */
    public static int getLatestSum(List<LogRecord> records, Filter filter)
    {
        // Reversing a copy keeps the caller's list order intact.
        List<LogRecord> copy = new LinkedList<>(records);
        Collections.reverse(copy);
        int sum = 0;
        for (LogRecord record : copy)
        {
            if (filter.isGood(record))
            {
                sum += filter.changeLength(record);
            }
            else
            {
                return sum;
            }
        }
        return sum;
    }

    public int getLatestSumWithNoLast(List<LogRecord> records, Filter filter)
    {
        List<LogRecord> copy = new LinkedList<>(records);
        // A one-record list keeps its only record, so that record is still counted.
        if(copy.size() > 1) {
            copy.remove(copy.size()-1);
        }
        Collections.reverse(copy);
        int sum = 0;
        for (LogRecord record : copy)
        {
            if (filter.isGood(record))
            {
                sum += filter.changeLength(record);
            }
            else
            {
                return sum;
            }
        }
        return sum;

    }

    public int getSumWithNoLast(List<LogRecord> records, Filter filter)
    {
        List<LogRecord> copy = new LinkedList<>(records);
        // With one record or none the result is 0, unlike getLatestSumWithNoLast, which counts a
        // lone record.
        if(copy.size() > 1) {
            copy.remove(copy.size()-1);
            return getSum(copy, filter);
        } else {
            return 0;
        }
    }

    public static int lastIfState(List<LogRecord> records, DriverState driverState)
    {
        // Gives 0 for an empty list or when the last record is in another state.
        if(records.size() > 0) {
            LogRecord lastRecord = records.get(records.size() - 1);
            if (lastRecord.getDriverState() == driverState) {
                return lastRecord.getLength();
            }
        }
        return 0;
    }

    public int getOilFieldWaitingSum(List<LogRecord> records) {
        int sum = 0;
        for (LogRecord record : records)
            if (record.getDriverState() == DriverState.OffDuty && record.isOilFieldWaiting()) {
                sum += record.getLength();
            }
        return sum;
    }

    /**
     * Same trailing-run sum as getLatestSum.
     */
    public static int getTotalBreakTaken(List<LogRecord> records, Filter breakFilter) {
        List<LogRecord> copy = new LinkedList<>(records);
        Collections.reverse(copy);
        int sum = 0;
        for (LogRecord record : copy)
        {
            if (breakFilter.isGood(record))
            {
                sum += breakFilter.changeLength(record);
            }
            else
            {
                return sum;
            }
        }
        return sum;
    }

    /**
     * Walking backwards, each run of matching records closed by a mismatch is added if it reaches
     * minTime. Example [OFF 40, DR 60, OFF 10, OFF 25] with minTime 30: OFF 25 and OFF 10 make 35,
     * closed by DR and added; OFF 40 is still open at the start and is not added, so the result is
     * 35.
     */
    public static int getTotalBreakTaken(List<LogRecord> records, Filter breakFilter, int minTime) {
        List<LogRecord> copy = new LinkedList<>(records);
        Collections.reverse(copy);
        int sum = 0;
        int breakSum = 0;
        for (LogRecord record : copy)
        {
            if (breakFilter.isGood(record))
            {
                breakSum += breakFilter.changeLength(record);
            }
            else
            {
                if (breakSum >= minTime)
                {
                    sum += breakSum;
                }
                breakSum = 0;
            }
        }
        // If no closed run reached minTime, the run still open at the list's start is returned,
        // even when it is shorter than minTime.
        return sum > 0 ? sum : breakSum;
    }

    // threshold is not used; breaks are counted from 30 minutes
    public static int getBreakTime(List<LogRecord> logs, 
                                   int threshold)
    {
        int brakesLength = 0;
        int lastEventEnd = 0;
        for (int i = 0; i < logs.size(); ++i)
        {
            // mFilterBreakEvent counts on-duty time as break too.
            boolean isOff = mFilterBreakEvent.isGood(logs.get(i));
            if (isOff)
            {
                brakesLength += logs.get(i).getLength();
            }
            else
            {
                if (brakesLength >= 30)
                {
                    // lastEventEnd becomes the index of the first non-break record after the
                    // latest break of 30 minutes or more; it stays 0 if there is none, so the
                    // whole list is summed.
                    lastEventEnd = i;
                }
                brakesLength = 0;
            }
        }
        if (brakesLength >= 30)
        {
            // A trailing break of 30 minutes or more leaves an empty tail.
            lastEventEnd = logs.size();
        }
        // Example [DR 60, OFF 30, DR 120, OFF 10]: the 30-minute break ends at index 2, the tail
        // is [DR 120, OFF 10] and its trailing break is 10.
        int breakEventsLength = getCompletedEventLength(logs.subList(lastEventEnd, logs.size()), mFilterBreakEvent);
        // The list must not be empty: get(size - 1) throws IndexOutOfBoundsException on empty
        // input.
        if (logs.get(logs.size() - 1).getDriverState() != DriverState.Driving &&
                logs.get(logs.size() - 1).getLength() < 30)
        {
            if(breakEventsLength < 30)
            {
                // A short break still in progress is left out, so the example returns 130-10 =
                // 120.
                return getFullSum(logs.subList(lastEventEnd, logs.size())) - breakEventsLength;
            }
            else
            {
                return getFullSum(logs.subList(lastEventEnd, logs.size()));
            }
        }
        else
        {
            return getFullSum(logs.subList(lastEventEnd, logs.size()));
        }
    }

    /**
     * Adds raw lengths of the trailing matching run, not changeLength.
     */
    public static int getCompletedEventLength(List<LogRecord> records, Filter filter)
    {
        List<LogRecord> copy = new LinkedList<>(records);
        Collections.reverse(copy);
        int sum = 0;
        if (copy.size() > 0)
            for (LogRecord record : copy)
            {
                if (filter.isGood(record))
                {
                    sum += record.getLength();
                }
                else
                {
                    return sum;
                }
            }
        return sum;
    }

    /**
     * sum is never reset, so matching records need not be adjacent. Example with an off-duty
     * filter, [OFF 300, DR 60, OFF 200, DR 30]: the sum reaches 500 at index 2, and the DR at
     * index 3 returns 2. At the list's end the test is strictly greater than 8h, so exactly 480
     * there gives -1.
     */
    public static int getMaxAllowedDrivingEventIndex(List<LogRecord> records, Filter filter)
    {
        if (records.size() > 0)
        {
            int sum = 0;
            int index = 0;
            for (LogRecord record : records)
            {
                if (filter.isGood(record))
                {
                    sum += record.getLength();
                }
                else
                {
                    if (sum >= 8 * Counter.HOUR)
                    {
                        return index - 1;
                    }
                }
                ++index;
            }
            if (sum > 8 * Counter.HOUR)
            {
                return index - 1;
            }
            return -1;
        }
        return -1;
    }

    public static int lastStateLengthForDriving(List<LogRecord> records)
    {
        // Reversing does not change the total: every Driving record in the list is counted, not
        // only the trailing ones.
        List<LogRecord> copy = new LinkedList<>(records);
        Collections.reverse(copy);
        int sum = 0;
        if (copy.size() > 0)
        {
            for (LogRecord record : copy)
            {
                if (record.getDriverState() == DriverState.Driving)
                {
                    sum += record.getLength();
                }
            }
        }
        return sum;
    }

    /**
     * type counts positions, so only records after index max can join a break, and records at or
     * before it end any run. Runs of 30 minutes or more are summed; if none qualify, the final
     * open run, under 30 minutes or 0, is returned.
     */
    public static int getBreakEventLength(List<LogRecord> records, Filter filter, int max)
    {

        int sum = 0;
        int breakSum = 0;
        if (records.size() > 0)
        {
            int type = 0;
            for (LogRecord record : records)
            {
                if (filter.isGood(record) && type > max)
                {
                    breakSum += record.getLength();
                }
                else
                {
                    if (breakSum >= 30)
                    {
                        sum += breakSum;
                    }
                    breakSum = 0;
                }
                ++type;
            }
        }
        if (breakSum >= 30)
        {
            sum += breakSum;
        }
        return sum > 0 ? sum : breakSum;
    }

    public int getSplitSum(List<LogRecord> records)
    {
        int sum = 0;
        for (LogRecord record : records)
        {
            if ((record.getDriverState() == DriverState.OffDuty || record.getDriverState() == DriverState.SleepingBerth)
                    && record.isSplitEvent())
            {
                sum += record.getLength();
            }
        }
        return sum;
    }

    /**
     * Returns the total length after the end of the last matching run whose changeLength sum
     * reaches breakLength. Example with an off-duty filter and breakLength 600, [OFF 600, DR 60,
     * ON 30]: the run closes at index 1, so the result is 60+30 = 90.
     */
    public static int getLatestSumAfterBreak(List<LogRecord> records, Filter filter, int breakLength)
    {
        int sum = 0;
        int startIndex = 0;
        for (int i = 0; i < records.size(); i++)
        {
            LogRecord record = records.get(i);
            if (filter.isGood(record))
            {
                sum += filter.changeLength(record);
            }
            else
            {
                if(sum >= breakLength)
                {
                    startIndex = i;
                }
                sum = 0;
            }
        }
        // If the final run itself reaches breakLength the sublist is empty and the result is 0;
        // with no qualifying run startIndex stays 0 and the whole list is summed.
        return getFullSum(records.subList(sum >= breakLength ? records.size() : startIndex, records.size()));
    }
}
