/*
 * Contract for a duty-time rule set: from a driver's log records, implementations give a state's
 * limit, the driving, on-duty, off-duty and sleeper time left, and rest timing.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.DriverState;

import java.util.List;

public interface Rules {

    int getLengthOfState(DriverState driverState, List<LogRecord> records);

    int getDrivingLeft(List<LogRecord> records);

    int getOnDutyLeft(List<LogRecord> records);

    int getOffDutyLeft(List<LogRecord> records);

    int getSBLeft(List<LogRecord> records);

    int getTimeToNextRest(List<LogRecord> records);

    int getRestLeft(List<LogRecord> records);

    int getRestLength();

    int getUnrestLength();
}
