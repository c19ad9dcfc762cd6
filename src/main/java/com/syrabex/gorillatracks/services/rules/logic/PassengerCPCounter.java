/*
 * Returns the index of the last record at which one run of consecutive off-duty and sleeper
 * records has reached 480, or -1 if no run does.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.DriverState;

import java.util.List;

public class PassengerCPCounter implements CPCounter {

    @Override public int getCP(List<LogRecord> events) {
        int result = -1;
        int i = 0;

        int off = 0;
        // Example: [Driving, OffDuty 300, SleepingBerth 200, OffDuty 10] reaches 500 at index 2
        // and 510 at index 3, so 3 is returned.
        for (LogRecord event : events) {
            if (event.getDriverState() == DriverState.OffDuty ||
                    event.getDriverState() == DriverState.SleepingBerth) {
                off += event.getLength();
                if (off >= 8*60) {
                    result = i;
                }
            } else {
                off = 0;
            }
            i++;
        }

        return result;
    }
}
