/*
 * Finds the index of the record where the latest rest of at least 8 hours of off-duty or sleeper
 * time is reached, then moves it forward through the off-duty or sleeper records that directly
 * follow. The first pass chooses the candidate and the second extends it; an empty list gives -1.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.DriverState;

import java.util.List;

public class CanadaSouthCPCounter implements CPCounter
{
    @Override
    public int getCP(List<LogRecord> records)
    {
        int returnIndex = -1;
        int offTime = 0;
        int index = 0;
        //find the last off-duty/sleeper period of at least 8 hours
        for(LogRecord log : records)  {
            if (log.getDriverState() == DriverState.OffDuty ||
                    log.getDriverState() == DriverState.SleepingBerth)  {

                // A record of 8 hours or more qualifies alone without adding to offTime; shorter
                // rests accumulate until a non-rest record resets them, so SB 6h then OFF 2h
                // qualifies at the OFF record.
                if(log.getLength() >= 8 * Counter.HOUR) {
                    returnIndex = index;
                } else {
                    offTime+=log.getLength();
                }
                if (offTime >= 8 * Counter.HOUR) {
                    returnIndex = index;
                }

            } else {
                offTime = 0;
            }
            index++;
        }
        // move the point forward through the off-duty/sleeper records that directly follow it
        int tmpId0;

        index = 0;
        // With no rest found tmpId0 is -1, so every index passes the check and the result is the
        // end of a leading off/sleeper run, or -1 when the first record is neither.
        tmpId0 = returnIndex;
        boolean calculateDayStart = true;

        for(LogRecord log : records)  {
            if (calculateDayStart && index >= tmpId0)  {
                if ((log.getDriverState() == DriverState.OffDuty ||
                        log.getDriverState() == DriverState.SleepingBerth)) {
                    returnIndex = index;
                } else {
                    calculateDayStart = false;
                }
            }
            index ++;
        }
        return returnIndex;
    }
}
