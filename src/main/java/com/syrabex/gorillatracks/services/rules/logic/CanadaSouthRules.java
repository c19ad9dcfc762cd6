/*
 * Computes remaining time under one set of limits (14h on-duty, 13h driving, 8h off-duty and
 * sleeper, 16h elapsed) from log records, relying on Counter's summing helpers. getLengthOfState
 * provides each limit, and the *Left methods subtract summed record lengths and clamp the result
 * at zero. All lengths are minutes, as HOUR is 60.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.DriverState;

import java.util.List;

public class CanadaSouthRules extends Counter implements Rules
{
    /**
     * 16 hours in minutes; used here only by getElapsedTimeLeft.
     */
    public final static int ELAPSED_TIME_LENGTH = 16 * HOUR;

    private static Filter mFilterSmallSB = new Filter()
    {
        @Override
        public boolean isGood(LogRecord record)
        {
            return record.getDriverState() == DriverState.SleepingBerth && record.getLength() < 2 * HOUR;
        }
    };

    /**
     * Matches sleeper records of 8 hours or more, summed as a trailing run by getOffDutyLeft.
     */
    private static Filter mFilerBigSB = new Filter()
    {
        @Override
        public boolean isGood(LogRecord record)
        {
            return record.getDriverState() == DriverState.SleepingBerth && record.getLength() >= 8 * HOUR;
        }
    };

    /**
     * Same test as mFilerSB_2, kept static for the static getElapsedTimeLeft.
     */
    private static Filter mFilterBigSB_2 = new Filter()
    {
        @Override
        public boolean isGood(LogRecord record)
        {
            return record.getDriverState() == DriverState.SleepingBerth && record.getLength() >= 2 * HOUR;
        }
    };

    private Filter mFilerSB_2 = new Filter()
    {
        @Override
        public boolean isGood(LogRecord record)
        {
            return record.getDriverState() == DriverState.SleepingBerth && record.getLength() >= 2 * HOUR;
        }
    };

    /**
     * Caps each off-duty record at 2 hours: a 5h OFF adds 120, a 90-minute OFF adds 90.
     */
    private Filter mFilerOFF_2 = new Filter()
    {
        @Override
        public int changeLength(LogRecord record)
        {
            return isGood(record)? (record.getLength() >= 2 * HOUR ? 2 * HOUR : record.getLength()) : 0;
        }

        @Override
        public boolean isGood(LogRecord record)
        {
            return record.getDriverState() == DriverState.OffDuty;
        }
    };

    private Filter mFilterSmallOF = new Filter()
    {
        @Override
        public boolean isGood(LogRecord record)
        {
            return record.getDriverState() == DriverState.OffDuty && record.getLength() < 30;
        }
    };

    @Override
    public int getLengthOfState(DriverState state, List<LogRecord> records)
    {
        // Records are ignored; a state not listed here gets limit 0.
        switch (state)
        {
            case OnDuty:
                return 14 * HOUR;
            case Driving:
                return 13 * HOUR;
            case OffDuty:
                return 8 * HOUR;
            case SleepingBerth:
                return 8 * HOUR;
        }
        return 0;
    }

    @Override
    public int getDrivingLeft(List<LogRecord> records)
    {
        return Math.max(0, getLengthOfState(DriverState.Driving, records) - getSum(records, DriverState.Driving));
    }

    @Override
    public int getOnDutyLeft(List<LogRecord> records)
    {
        // Driving also uses up the on-duty limit, so 9h driving plus 3h on-duty leaves 2h of the
        // 14h.
        return Math.max(0,
                getLengthOfState(DriverState.OnDuty, records)
                        - getSum(records, DriverState.Driving)
                        - getSum(records, DriverState.OnDuty));
    }

    @Override
    public int getOffDutyLeft(List<LogRecord> records)
    {
        if(records.size() == 0) return 0; // TODO: eliminate (data error)

        // Only one term can be non-zero, since a trailing OffDuty record stops the big-sleeper
        // run. A last OFF of 6h leaves 2h, and a final 8h sleeper leaves 0.
        return Math.max(0,
                getLengthOfState(DriverState.OffDuty, records)
                        - lastIfState(records, DriverState.OffDuty)
                        - getLatestSum(records, mFilerBigSB));
    }

    @Override
    public int getSBLeft(List<LogRecord> records)
    {
        // Example [SB 3h, OFF 1h, SB 4h]: 180 earlier sleeper minutes count as 2h, so
        // sbSumEliminated = 480-120-240 = 120. The 60 minutes of OFF are dropped because they are
        // under 2h and the current sleeper is under 8h, giving min(120, 240) = 120.
        if(records.size() == 0) return 0; // TODO: eliminate (data error)
        // Earlier sleeper records of at least 2h, excluding the last record; only whether this is
        // zero is used.
        int lastSBCount = getSumWithNoLast(records, mFilerSB_2);
        int currentSBCount = lastIfState(records, DriverState.SleepingBerth);
        // Off-duty minutes, at most 2h per record, in the run just before the last record. Below
        // 2h they survive only if the current sleeper already reaches 8h.
        int notAccountSBCount = getLatestSumWithNoLast(records, mFilerOFF_2);

        //Sum of SBs by 2 hours without last one
        int sbSumEliminated = getLengthOfState(DriverState.SleepingBerth, records) - (lastSBCount > 0 ? 2 * HOUR : 0) - currentSBCount;
        //max additional SB length allowed in this cycle
        int totalSB = getLengthOfState(DriverState.SleepingBerth, records);
        //total SB length for this cycle

        //OFF time of 2 hours or more is counted as 2 hours
        if(notAccountSBCount >= 2 * HOUR) {
            notAccountSBCount = 2 * HOUR;
        } else if(currentSBCount < 8 * HOUR || currentSBCount + notAccountSBCount < getLengthOfState(DriverState.SleepingBerth, records)) {
        //no new cycle when count OFF time is not enough and not enough
        // SB total hours accumulated by SB + OFF
            notAccountSBCount = 0;
        }
        // min[left from those not more than 2 hours , left from total]
        return Math.max(0, Math.min(sbSumEliminated, totalSB - notAccountSBCount - currentSBCount));

    }



    public static int getElapsedTimeLeft(List<LogRecord> records)
    {
        // Sleeper records of 2h or more anywhere in the list are excluded, e.g. 12h of records
        // with a 3h sleeper leaves 16h-9h = 7h.
        return Math.max(0, ELAPSED_TIME_LENGTH - (Counter.getFullSum(records) - Counter.getSum(records, mFilterBigSB_2)));
    }

    public static int getOffDutyTimeLeftForToday(List<LogRecord> records, int limit)
    {
        // Returns 0 rather than the limit when there are no records.
        if (records.size() == 0){ return 0;} // MARK: data error
        int sum = 0;
        for (LogRecord record : records)
        {
            if (record.getDriverState() == DriverState.OffDuty || record.getDriverState() == DriverState.SleepingBerth)
            {
                // Spanned minutes are used when they reach 30, otherwise the length if it reaches
                // 30; shorter records add nothing.
                if (record.getSpannedMinutes() >= 30)
                {
                    sum += record.getSpannedMinutes();
                }
                else
                {
                    if (record.getLength() >= 30)
                    {
                        sum += record.getLength();
                    }
                }
            }
        }
        return Math.max(0, limit - sum);
    }

    @Override
    public int getTimeToNextRest(List<LogRecord> records)
    {
        // Not computed for these limits; this and getRestLeft always return 0.
        return 0;
    }

    @Override
    public int getRestLength()
    {
        return 30;
    }

    @Override
    public int getUnrestLength()
    {
        return 8 * HOUR;
    }

    @Override
    public int getRestLeft(List<LogRecord> records)
    {
        return 0;
    }

}
