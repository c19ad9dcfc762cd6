/*
 * Passenger limits are 900 on duty and 600 driving, raised to 1020 and 720 when RulesHolder
 * reports needADCHours for the records, plus 480 of consecutive off-duty or sleeper time.
 * Remaining time is each limit minus inherited Counter sums or the trailing rest run, clamped at
 * 0. The break methods report 0.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.List;

public class PassengerRules extends Counter implements Rules {

    @Override
    public int getLengthOfState(DriverState driverState, List<LogRecord> events) {
        switch(driverState) {
            case OnDuty: {
                return RulesHolder.getInstance().needADCHours(events) ? 17*60 : 15*60;
            }
            case Driving: {
                return RulesHolder.getInstance().needADCHours(events) ? 12*60 : 10*60;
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
        return Math.max(0, getLengthOfState(DriverState.Driving, events) - getSum(events, DriverState.Driving));
    }

    @Override
    public int getOnDutyLeft(List<LogRecord> events) {
        // Driving and on-duty totals are subtracted separately, e.g. 900 - 500 - 200 = 200.
        return Math.max(0, getLengthOfState(DriverState.OnDuty, events) - getSum(events, DriverState.Driving) - getSum(events, DriverState.OnDuty));
    }

    @Override
    public int getOffDutyLeft(List<LogRecord> events) {
        // special case: no previous event
        if (events.size() == 0)
            return 0;

        // Only the rest run reaching the final record counts. A trailing run of 300 leaves 180,
        // and a final Driving record leaves the full 480.
        int off = getConsecutiveHoursOfOffAndSB(events);
        return Math.max(0, getLengthOfState(DriverState.OffDuty, events) - off);
    }

    @Override
    public int getSBLeft(List<LogRecord> events) {
        // special case: no previous event
        if (events.size() == 0)
            return 0;

        int off = getConsecutiveHoursOfOffAndSB(events);
        // Uses the same trailing run as getOffDutyLeft, so both return the same value.
        return Math.max(0, getLengthOfState(DriverState.SleepingBerth, events) - off);
    }

    // sum of the trailing run of off duty and sleeper berth events
    private int getConsecutiveHoursOfOffAndSB(List<LogRecord> events) {
        int off = 0;
        for (LogRecord event : events) {
            if (event.getDriverState() == DriverState.OffDuty ||
                    event.getDriverState() == DriverState.SleepingBerth) {
                off += event.getLength();
            } else {
                // Example: [OffDuty 100, Driving 50, SleepingBerth 200, OffDuty 60] resets at
                // Driving and returns 260.
                off = 0;
            }
        }
        return off;
    }

    @Override
    public int getTimeToNextRest(List<LogRecord> events) {
        // Returns 0 whatever the records hold; getRestLeft does the same.
        return 0;
    }

    @Override
    public int getRestLeft(List<LogRecord> events) {
        return 0;
    }

    @Override
    public int getRestLength() {
        return 30;
    }

    @Override
    public int getUnrestLength() {
        return 8*60;
    }
}
