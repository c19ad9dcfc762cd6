/*
 * Computes the driving, on-duty, off-duty and sleeper minutes left, and 30-minute rest timing,
 * from a driver's log records, using the sums and filters of the Counter base class.
 * getLengthOfState supplies each state's limit; the methods subtract accumulated time from a limit
 * and floor the result at zero. The Counter.Filter fields choose which records each sum counts
 * and, for OFF time, cap each record at 120 minutes. The constructor flag switches rest tracking
 * off, so rest and time-to-rest return their fixed lengths.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.List;

public class TxIntrastateRules extends Counter implements Rules {

    private boolean mNo30MinBrakes;

    public TxIntrastateRules(boolean hasNo30MinBrakes) {
        mNo30MinBrakes = hasNo30MinBrakes;
    }

    @Override
    public int getLengthOfState(DriverState driverState, List<LogRecord> records) {
        // Limits are in minutes: Driving is 840 when RulesHolder.needADCHours accepts the records
        // and 720 otherwise, OnDuty is 900, sleeper and off duty are both 480, and any other state
        // gives 0.
        switch (driverState){
            case Driving:
                RulesHolder instance = RulesHolder.getInstance();
                if (instance.needADCHours(records))
                    return 840;
                else
                    return 720;
            case OnDuty:
                return 900;
            case SleepingBerth:
                return 480;
            case OffDuty:
                return 480;
        }
        return 0;
    }

    @Override
    public int getDrivingLeft(List<LogRecord> records) {
        return Math.max(0, getLengthOfState(DriverState.Driving, records) - getSum(records, DriverState.Driving));
    }

    @Override
    public int getOnDutyLeft(List<LogRecord> records) {
        // OnDuty time left is 900 minus getFullSum plus getOilFieldWaitingSum, so the time counted
        // by that last sum is given back before flooring at zero.
        return Math.max(0, (getLengthOfState(DriverState.OnDuty, records) - getFullSum(records)) + getOilFieldWaitingSum(records));
    }

    @Override
    public int getOffDutyLeft(List<LogRecord> records) {
        // An empty log gives 0 rather than the full 480.
        if (records.size() == 0)
            return 0;

        int consecutiveOffAndSB = getConsecutiveHoursOfOffAndSB(records);
        // Remaining OFF time is 480 minus the last run of consecutive OFF/SB time, never below zero.
        return Math.max(0, getLengthOfState(DriverState.OffDuty, records) - consecutiveOffAndSB);
    }

    @Override
    public int getSBLeft(List<LogRecord> records) {
            if (records.size() == 0)
                return 0;

            //time in SB periods of at least 2 hours, without the last record
            int sumWithoutLstLong = getSumWithNoLast(records, mFilerSB_2);
            //lst state if it is SB
            int lastSB = lastIfState(records, DriverState.SleepingBerth);
            //latest OFF minutes, each record capped at 2 hours
            int latestOFFSum = getLatestSumWithNoLast(records, mFilerOFF_2);
            //how many time left to get 8 hours of SB
            int reminingToLimitSB = getLengthOfState(DriverState.SleepingBerth, records) - (sumWithoutLstLong > 0 ? 120 : 0) - lastSB;

            int SBRemaining;
            int SBSum = getLengthOfState(DriverState.SleepingBerth, records);
            // latestOFFSum counts only when it reaches 120, where it is clamped to 120, or when
            // the last SB record alone is 480 or more; otherwise it is dropped. Example with
            // sumWithoutLstLong 180, lastSB 60 and latestOFFSum 0: reminingToLimitSB is
            // 480-120-60=300 and SBRemaining is 480-0-60=420, so 300 is returned.
            if (latestOFFSum >= 120) {
                latestOFFSum = 120;
            } else if (lastSB >= 480) {
                if (lastSB + latestOFFSum >= getLengthOfState(DriverState.SleepingBerth, records)) {
                } else {
                    latestOFFSum = 0;
                }
            } else {
                latestOFFSum = 0;
            }
            SBRemaining = SBSum - latestOFFSum - lastSB;

            return Math.max(0, Math.min(reminingToLimitSB, SBRemaining));
        }

    @Override
    public int getTimeToNextRest(List<LogRecord> records) {
        // When rests are not tracked, the full 480 is returned; otherwise the latest sum of
        // records passing mFilterContiniouseOm is subtracted.
        if (mNo30MinBrakes) {
            return getUnrestLength();
        } else {
            return Math.max(0, getUnrestLength() - getLatestSum(records, mFilterContiniouseOm));
        }
    }

    // Length of the last run of consecutive OFF/SB records
    private int getConsecutiveHoursOfOffAndSB(List<LogRecord> records) {
        // Example: OFF 60, Driving 30, SB 100, OFF 50 gives 150, because the Driving record resets
        // the total; an empty list gives 0.
        int i = 0;
        for (LogRecord record: records){
            if ((record.getDriverState() == DriverState.OffDuty) || (record.getDriverState() == DriverState.SleepingBerth)){
                i += record.getLength();
            }else {
                i = 0;
            }
        }
        return i;
    }

    @Override
    public int getRestLeft(List<LogRecord> records) {
        // Rest left is 30 minus the break total over OFF and SB records, floored at zero; when
        // rests are not tracked, the full 30 is returned.
        if (mNo30MinBrakes) {
            return getRestLength();
        } else {
            return Math.max(0, getRestLength() - getTotalBreakTaken(records, mFilterBreak));
        }
    }

    @Override
    public int getRestLength() {
        return 30;
    }

    @Override
    public int getUnrestLength() {
        return 480;
    }

    /**
     * Accepts sleeper records of 120 minutes or more.
     */
    private Counter.Filter mFilerSB_2 = new Counter.Filter() {
        @Override
        public boolean isGood(LogRecord record) {
            if (record.getDriverState() == DriverState.SleepingBerth){
                if (record.getLength() >= 120){
                    return true;
                }
            }
            return false;
        }
    };

    /**
     * Accepts only OFF records and weighs each at most 120 minutes, so OFF 200 counts as 120 and
     * OFF 45 as 45.
     */
    private Counter.Filter mFilerOFF_2 = new Counter.Filter() {
        @Override
        public int changeLength(LogRecord record) {
                if (record.getDriverState() == DriverState.OffDuty){
                    if (record.getLength() >= 120){
                        return 120;
                    } else {
                        return record.getLength();
                    }
                } else {
                    return 0;
                }
            }

        @Override
        public boolean isGood(LogRecord record) {
            if (record.getDriverState() == DriverState.OffDuty){
                    return true;
                }
            return false;
            }
    };

    /**
     * Accepts Driving and OnDuty records and OFF or SB records shorter than 30 minutes; an OFF or
     * SB record of 30 minutes or more is rejected.
     */
    private Counter.Filter mFilterContiniouseOm = new Counter.Filter() {
        @Override
        public boolean isGood(LogRecord record) {
            if (record.getDriverState() == DriverState.Driving
                    || record.getDriverState() == DriverState.OnDuty
                    || (record.getDriverState() == DriverState.OffDuty && record.getLength() < 30)
                    || (record.getDriverState() == DriverState.SleepingBerth && record.getLength() < 30)){
                return true;
            }
            return false;
        }
    };
    private Counter.Filter mFilterBreak = new Counter.Filter() {
        @Override
        public boolean isGood(LogRecord record) {
            if (record.getDriverState() == DriverState.OffDuty || record.getDriverState() == DriverState.SleepingBerth){
                return true;
            }
            return false;
        }
    };
}
