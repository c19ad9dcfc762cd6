/*
 * Computes a driver's remaining allowances from a list of LogRecord entries, using fixed limits:
 * 840 on duty, 600 driving, 480 for an off-duty or sleeper rest, and a 30 break due within 300.
 * Each method takes the limit from getLengthOfState and subtracts totals from inherited Counter
 * helpers or from backward scans over the rest records before the final entry. Results are clamped
 * at 0. The constructor flag turns off the break countdown.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import android.util.Log;

import com.syrabex.gorillatrack.model.database.DriverState;

import java.util.LinkedList;
import java.util.List;

public class MexicoRules extends Counter implements Rules {

    /**
     * When true, getTimeToNextRest and getRestLeft return the full 300 and 30 without looking at
     * the records.
     */
    private boolean mNo30MinBrakes;

    /**
     * Driving and on-duty records of any length count toward the work stretch measured by
     * getLatestSum, and so do off-duty or sleeper records shorter than 30. An off-duty record of
     * 30 or more fails the filter.
     */
    private Filter mFilterContiniouseOm = new Filter() {
        @Override public boolean isGood(LogRecord ev) {
            return ev.getDriverState() == DriverState.Driving || ev.getDriverState() == DriverState.OnDuty ||
                    (ev.getDriverState() == DriverState.OffDuty && ev.getLength() < 30) ||
                    (ev.getDriverState() == DriverState.SleepingBerth && ev.getLength() < 30);
        }
    };

    /**
     * Accepts off-duty and sleeper records of any length; getRestLeft hands it to
     * getTotalBreakTaken.
     */
    private Filter mFilterBreak = new Filter() {
        @Override public boolean isGood(LogRecord ev) {
            return ev.getDriverState() == DriverState.OffDuty || ev.getDriverState() == DriverState.SleepingBerth;
        }
    };

    public MexicoRules(boolean no30MinBrakes) {
        mNo30MinBrakes = no30MinBrakes;
    }

    @Override
    public int getLengthOfState(DriverState driverState, List<LogRecord> events) {
        // The events argument does not change the limits: 840 on duty, 600 driving, 480 off duty
        // or sleeper, and 0 for any other state.
        switch(driverState) {
            case OnDuty: {
                return 14*60;
            }
            case Driving: {
                return 10*60;
            }
            case OffDuty:
            case SleepingBerth: {
                return 8*60;
            }
            default: {
                return 0;
            }
        }
    }

    @Override
    public int getDrivingLeft(List<LogRecord> events) {
        // Example: a Driving total of 650 gives 600 - 650 = -50, clamped to 0.
        return Math.max(0, getLengthOfState(DriverState.Driving, events) - getSum(events, DriverState.Driving));
    }

    @Override
    public int getOnDutyLeft(List<LogRecord> events) {
        return Math.max(0, getLengthOfState(DriverState.OnDuty, events) - getFullSum(events));
    }

    @Override
    public int getOffDutyLeft(List<LogRecord> events) {
        // special case: no previous event
        if (events.size() == 0)
            return 0;

        // Last off duty event is where time extra time should be taken from
        int lastOFF = lastIfState(events, DriverState.OffDuty);
        Log.d("OFF_LEFT", "lastOFF: " + lastOFF);

        int penUltimate = getPenUltimateOffOrSB(events);

        // The 480 rest is reduced by the rest run just before the final record and by lastOFF. A
        // run of 120 and lastOFF 60 give 480 - 120 - 60 = 300, and a run of 500 clamps to 0.
        return Math.max(0, ((penUltimate > 0 ? (getLengthOfState(DriverState.OffDuty, events) - penUltimate) : getLengthOfState(DriverState.OffDuty, events)) - lastOFF));
    }

    @Override
    public int getSBLeft(List<LogRecord> events) {
        // special case: no previous event
        if (events.size() == 0)
            return 0;

        // Non-zero only when the record before the final one is OffDuty.
        int AdjacentBreakTime = addAdjacentBreakTime(events);

        int lastSB = lastIfState(events, DriverState.SleepingBerth);
        int sb = getLengthOfState(DriverState.SleepingBerth, events);
        // Example: adjacent 200 and lastSB 100 leave 480 - 200 - 100 = 180.
        int splitLength = sb - AdjacentBreakTime - lastSB;

        return Math.max(0, splitLength);
    }

    /**
     * Walks backward and sums the unbroken run of off-duty and sleeper lengths that ends just
     * before the final record. For [Driving 60, OffDuty 100, SleepingBerth 50, OffDuty 30], the
     * scan adds 50 and 100, then stops at Driving, giving 150.
     */
    private int getPenUltimateOffOrSB(List<LogRecord> events) {
        if (events.size() < 2)
            return 0;

        int result = 0;
        if (events.size() > 1) {
            boolean stillOff = true;

            for (int i = events.size() - 1; i >= 0; i--) {
                if (i != (events.size() - 1)) {
                    if (stillOff && (events.get(i).getDriverState() == DriverState.OffDuty || events.get(i).getDriverState() == DriverState.SleepingBerth)) {
                        result += events.get(i).getLength();
                    } else {
                        // The flag never turns back on, so rest records earlier than the first
                        // other state are not added.
                        stillOff = false;
                    }
                }
            }
        }

        return result;
    }

    @Override
    public int getSumWithNoLast(List<LogRecord> events, Filter filter) {
        List<LogRecord> list = new LinkedList<LogRecord>(events);

        int result = 0;
        if (list.size() > 1) {
            boolean stillGood = true;
            list.remove(list.size() - 1);

            for (int i = events.size() - 1; i >= 0; i--) {
                if (i != (events.size() - 1)) {
                    if (stillGood && (events.get(i).getDriverState() == DriverState.OffDuty || events.get(i).getDriverState() == DriverState.SleepingBerth)) {
                        result += events.get(i).getLength();
                    } else {
                        stillGood = false;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Sums the rest run ending at the second-to-last record, walking back until another state
     * appears. [SleepingBerth 60, OffDuty 40, last] gives 100, while [OffDuty 40, SleepingBerth
     * 60, last] gives 0.
     */
    private int addAdjacentBreakTime(List<LogRecord> events) {
        int result = 0;
        if (events.size() > 1) {
            LogRecord pev = events.get(events.size() - 2);
            if (pev.getDriverState() == DriverState.OffDuty) {
                for (int i = events.size() - 2; i >= 0; i--) {
                    LogRecord lev = events.get(i);

                    if (lev.getDriverState() != DriverState.OffDuty && lev.getDriverState() != DriverState.SleepingBerth)
                        break;

                    result += lev.getLength();
                }
            }
        }
        return result;
    }

    @Override
    public int getTimeToNextRest(List<LogRecord> events) {
        if (mNo30MinBrakes)
            return getUnrestLength();

        // Example: a stretch of 220 from getLatestSum leaves 300 - 220 = 80.
        int left = Math.max(0, getUnrestLength() - getLatestSum(events, mFilterContiniouseOm));
        return left;
    }

    @Override
    public int getRestLeft(List<LogRecord> events) {
        if (mNo30MinBrakes)
            return getRestLength();

        // Example: 20 of break taken leaves 10, while 45 clamps to 0.
        return Math.max(0, getRestLength() - getTotalBreakTaken(events, mFilterBreak));
    }

    @Override
    public int getRestLength() {
        return 30;
    }

    @Override
    public int getUnrestLength() {
        return 5*60;
    }
}
