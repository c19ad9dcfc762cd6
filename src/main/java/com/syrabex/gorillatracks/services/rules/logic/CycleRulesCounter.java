/*
 * Works out how much of a driver's duty cycle (in minutes) is used and left, from a day-ordered
 * list of LogRecord entries. The constructor fixes four settings from the cycle rule: window
 * length in days, cycle limit, reset length and whether a reset applies. countAllCycles drops
 * everything before the latest qualifying off-duty reset and sums working time per day inside the
 * window. countLeftForToday and countLeftForTomorrow take that map to get the remaining minutes.
 * countAllCycles also writes time-zone and cycle-changed state into the shared RulesHolder, so
 * call order around it matters.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.VehicleType;

import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CycleRulesCounter {

    //Hours
    public static final int FULL_CYCLE_AVAILABLE_HOURS_60 = 60;
    public static final int FULL_CYCLE_AVAILABLE_HOURS_70 = 70;
    public static final int FULL_CYCLE_AVAILABLE_HOURS_120 = 120;

    //Hours
    public static final int MANDATORY_OFF_DUTY_HOURS_BETWEEN_CYCLES_24 = 24;
    public static final int MANDATORY_OFF_DUTY_HOURS_BETWEEN_CYCLES_34 = 34;
    public static final int MANDATORY_OFF_DUTY_HOURS_BETWEEN_CYCLES_36 = 36;
    public static final int MANDATORY_OFF_DUTY_HOURS_BETWEEN_CYCLES_72 = 72;

    /**
     * Window length in days; it drives both the day filter in countAllCycles and the oldest-day
     * roll-off in countLeftForTomorrow.
     */
    private final int mDays;
    /**
     * Cycle limit in minutes, for example 70 hours times minutes-per-hour for the 70-hour rules.
     */
    private final int mFullCycle;
    /**
     * Continuous off-duty or sleeper time, in minutes, that counts as a cycle reset.
     */
    private final int mResetLength;
    /**
     * When false the reset scans never clear records, so every hour in the window counts; MEXICO
     * sets a reset length but keeps this false.
     */
    private final boolean mIsResetApplicable;

    /**
     * Example: USA_70_8 with use24HourReset false gives 8 days, 70 hours and a 34-hour reset, and
     * the reset applies unless the vehicle is Passenger. TEXAS_70_7 shares that branch but always
     * allows the reset. The Canada rules ignore both use24HourReset and vehicle type. Unlisted
     * rules fall back to a 60-hour, 7-day cycle.
     */
    public CycleRulesCounter(CycleRule cycleRule, VehicleType vehicleType, boolean use24HourReset){

        switch (cycleRule) {
            case USA_60_7:                                                                          //60 hours/ 7days cycle      //34 or 24 hour reset
                mDays = 7;
                mFullCycle = FULL_CYCLE_AVAILABLE_HOURS_60 * Counter.DEFAULT_MINUTES_IN_HOUR;
                mResetLength = Counter.DEFAULT_MINUTES_IN_HOUR * (use24HourReset ? MANDATORY_OFF_DUTY_HOURS_BETWEEN_CYCLES_24 : MANDATORY_OFF_DUTY_HOURS_BETWEEN_CYCLES_34);
                mIsResetApplicable = vehicleType != VehicleType.Passenger;
                break;
            case USA_70_8:                                                                          //70 hours/ 8days cycle      //34 or 24 hour reset
            case TEXAS_70_7:                                                                        //70 hours/ 7days cycle      //34 or 24 hour reset
                mDays = cycleRule == CycleRule.TEXAS_70_7 ? 7 : 8;
                mFullCycle = FULL_CYCLE_AVAILABLE_HOURS_70 * Counter.DEFAULT_MINUTES_IN_HOUR;
                mResetLength = Counter.DEFAULT_MINUTES_IN_HOUR * (use24HourReset ? MANDATORY_OFF_DUTY_HOURS_BETWEEN_CYCLES_24 : MANDATORY_OFF_DUTY_HOURS_BETWEEN_CYCLES_34);
                mIsResetApplicable = cycleRule == CycleRule.TEXAS_70_7 || vehicleType != VehicleType.Passenger;
                break;
            case CANADA_70_7_SOUTH:                                                                 //70 hours/ 7days cycle      //36 hour reset
            case CANADA_70_7_NORTH:
                mDays = 7;
                mFullCycle = FULL_CYCLE_AVAILABLE_HOURS_70 * Counter.DEFAULT_MINUTES_IN_HOUR;
                mResetLength = MANDATORY_OFF_DUTY_HOURS_BETWEEN_CYCLES_36 * Counter.DEFAULT_MINUTES_IN_HOUR;
                mIsResetApplicable = true;
                break;
            case CANADA_120_14_SOUTH:                                                               //120 hours/ 14days cycle    //72 hour reset
            case CANADA_120_14_NORTH:
                mDays = 14;
                mFullCycle = FULL_CYCLE_AVAILABLE_HOURS_120 * Counter.DEFAULT_MINUTES_IN_HOUR;
                mResetLength = MANDATORY_OFF_DUTY_HOURS_BETWEEN_CYCLES_72 * Counter.DEFAULT_MINUTES_IN_HOUR;
                mIsResetApplicable = true;
                break;
            case MEXICO:                                                                            //does not have reset         //60 hour per 7 days
                mDays = 7;
                mFullCycle = FULL_CYCLE_AVAILABLE_HOURS_60 * Counter.DEFAULT_MINUTES_IN_HOUR;
                mResetLength = Counter.DEFAULT_MINUTES_IN_HOUR * MANDATORY_OFF_DUTY_HOURS_BETWEEN_CYCLES_34;
                mIsResetApplicable = false;
                break;
            case LOCAL_RADIUS:
                mDays = 8;
                mFullCycle = FULL_CYCLE_AVAILABLE_HOURS_70 * Counter.DEFAULT_MINUTES_IN_HOUR;
                mResetLength = Counter.DEFAULT_MINUTES_IN_HOUR * (use24HourReset ? MANDATORY_OFF_DUTY_HOURS_BETWEEN_CYCLES_24 : MANDATORY_OFF_DUTY_HOURS_BETWEEN_CYCLES_34);
                mIsResetApplicable = true;
                break;
            default:
                mDays = 7;
                mFullCycle = FULL_CYCLE_AVAILABLE_HOURS_60 * Counter.DEFAULT_MINUTES_IN_HOUR;
                mResetLength = Counter.DEFAULT_MINUTES_IN_HOUR * (use24HourReset ? MANDATORY_OFF_DUTY_HOURS_BETWEEN_CYCLES_24 : MANDATORY_OFF_DUTY_HOURS_BETWEEN_CYCLES_34);
                mIsResetApplicable = true;
                break;
        }
    }

    /**
     * Scans the records in order and keeps only those after the latest reset, then sums them per
     * day and drops days outside the window; the RulesHolder updates below are side effects of
     * every call.
     */
    public LinkedHashMap<String, Integer> countAllCycles(List<LogRecord> records){

        List<LogRecord> allCycleRecords = new LinkedList<>();
        Boolean resetOccured = false;
        int offUnrest = 0;
        for (LogRecord rec :
                records) {

            //only driving and on duty time counts towards the cycle
            if (rec.getDriverState() == DriverState.Driving || rec.getDriverState() == DriverState.OnDuty){
                allCycleRecords.add(rec);
            } else {
                // Non-working records stay in the list with zero length, so their day still gets a
                // key (with value 0) in the per-day map.
                allCycleRecords.add(new LogRecord(rec.getDriverState(), 0, rec.getDay(), rec.isOilFieldWaiting(), rec.isAdverseDrivingCondition(), rec.getDistance()));
            }

            // Consecutive OffDuty and SleepingBerth lengths add up, and any other state breaks the
            // run and zeroes the counter; for example 20 hours off then 14 hours in the sleeper
            // reach a 34-hour reset.
            if (rec.getDriverState() == DriverState.OffDuty || rec.getDriverState() == DriverState.SleepingBerth){
                offUnrest = offUnrest + rec.getLength();

                if (mIsResetApplicable && offUnrest >= mResetLength){
                    resetOccured = true;

                    // Clearing drops everything before the reset, including the off-duty record
                    // just added, so the cycle restarts from the next record.
                    allCycleRecords.clear();

                    offUnrest = 0;
                }else{
                    // resetOccured ends true only if the very last record completed a reset; any
                    // later record sets it back to false.
                    resetOccured = false;
                }

            }else {
                resetOccured = false;
                offUnrest = 0;
            }
        }

        // A reset that ends the list switches the current time zone to the latest one and flags
        // the cycle as changed; otherwise the existing zone is restored unless a cycle change was
        // already flagged.
        if (resetOccured) {

            RulesHolder.getInstance().setCurrentTimeZone(RulesHolder.getInstance().getLatestTimeZone());

            RulesHolder.getInstance().setCycleChanged(true);
            RulesHolder.getInstance().updateTodaysLogWithNewTimezone();

        } else if(!RulesHolder.getInstance().isCycleChanged()) {
            RulesHolder.getInstance().setCurrentTimeZone(RulesHolder.getInstance().getExistingTimeZone());
        }

        // LinkedHashMap keeps days in the order they first appear in the records, which
        // countLeftForTomorrow relies on to find the oldest day.
        LinkedHashMap<String, Integer> timesOnPerDayLine = new LinkedHashMap<>();

        for (LogRecord rec :
                allCycleRecords) {
            if (timesOnPerDayLine.containsKey(rec.getDay())) {
                timesOnPerDayLine.put(rec.getDay(), (int) timesOnPerDayLine.get(rec.getDay()) + rec.getLength());
            } else {
                timesOnPerDayLine.put(rec.getDay(), rec.getLength());
            }
        }

        // eliminate days that are in the future or fall outside the cycle window

        Calendar actualCal = RulesHolder.getInstance().getCalendar();
        LinkedList<String> wrongLogsEntriesToDelete = new LinkedList<>();
        for (String s :
                timesOnPerDayLine.keySet()) {
            Calendar cal = DateFormatter.getDateFromDateStr(s);

            // A day is kept only if it is before the current calendar or is today, and adding
            // mDays still lands after now. With mDays 7, a day 6 days back lands 1 day ahead and
            // stays, while a day 8 days back lands 1 day behind and is removed.
            if (cal.before(actualCal) || RulesHolder.isToday(cal) ) {
                cal.add(Calendar.DAY_OF_YEAR, mDays);

                if (cal.after(actualCal) ) {
                    continue;
                }
            }

            wrongLogsEntriesToDelete.add(s);
        }


        // Keys are removed in a second pass because removing them while iterating keySet would
        // throw ConcurrentModificationException.
        for (String s :
                wrongLogsEntriesToDelete) {
            timesOnPerDayLine.remove(s);
        }

        return timesOnPerDayLine;
    }

    /**
     * Sums every day in the map and subtracts from the full cycle, floored at zero; a 70-hour
     * cycle with 65 hours logged leaves 5 hours.
     */
    public int countLeftForToday(LinkedHashMap<String, Integer> timesOnPerDayLine) {
        // find out how much driving left for today
        int totalTimeOnSum = 0;
        for (Map.Entry<String, Integer> entry :
                timesOnPerDayLine.entrySet()) {
            totalTimeOnSum = totalTimeOnSum + entry.getValue();
        }

        int left = Math.max(0, mFullCycle - totalTimeOnSum);


        return left;
    }

    public int countLeftForTomorrow(LinkedHashMap<String, Integer> timesOnPerDayLine) {
        // find out how much driving left for tomorrow,
        // if we have more then days in cycle it means we need just delete first day
        int totalTimeOnSum = 0;
        // With at least mDays days in the map the oldest day rolls off by tomorrow, and -1 marks
        // that the first entry must be skipped. Example: 8 days summing 70 hours in an 8-day
        // cycle, first day 10 hours, leaves 10 hours for tomorrow.
        if (timesOnPerDayLine.size() >= mDays) {
            totalTimeOnSum = -1;
        }
        for (Map.Entry<String, Integer> entry :
                timesOnPerDayLine.entrySet()) {
            if (totalTimeOnSum == -1) {
                totalTimeOnSum = 0;
                continue;
            }
            totalTimeOnSum = totalTimeOnSum + entry.getValue();

        }

        // Turns the -1 marker back into zero if the loop never consumed it.
        totalTimeOnSum = totalTimeOnSum == -1 ? 0 : totalTimeOnSum;

        int left = Math.max(0, mFullCycle - totalTimeOnSum);
        return left;
    }

    /**
     * Runs the same reset scan as countAllCycles but first skips records dated before now minus
     * mDays, leaves RulesHolder untouched and returns the records rather than per-day sums, with
     * non-working ones at zero length.
     */
    public List<LogRecord> getLatestCycleRecords(List<LogRecord> records) {

        Calendar cal = RulesHolder.getInstance().getCalendar();
        // Lower bound of the window; a record whose day parses to a moment before it is skipped.
        cal.add(Calendar.DAY_OF_YEAR, -mDays);

        List<LogRecord> allCycleRecords = new LinkedList<>();
        int offUnrest = 0;
        for (LogRecord record : records) {

            if (DateFormatter.getDateFromDateStr(record.getDay()).before(cal)) {
                continue;
            }

            if (record.getDriverState() == DriverState.Driving || record.getDriverState() == DriverState.OnDuty) {
                allCycleRecords.add(record);
            } else {
                allCycleRecords.add(new LogRecord(record.getDriverState(), 0, record.getDay(), record.isOilFieldWaiting(), record.isAdverseDrivingCondition(), record.getDistance()));
            }

            if (record.getDriverState() == DriverState.OffDuty || record.getDriverState() == DriverState.SleepingBerth) {
                offUnrest = offUnrest + record.getLength();
                if (mIsResetApplicable && offUnrest >= mResetLength) {
                    allCycleRecords.clear();
                    offUnrest = 0;
                }
            } else {
                offUnrest = 0;
            }
        }
        return allCycleRecords;
    }

    public int getFullCycle() {
        return mFullCycle;
    }
}
