/*
 * Applies local-radius limits of 14 hours on duty and 10 hours off duty against the per-state sums
 * from Counter.getSum; the other Rules queries report 0, and the rest length is 30.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.DriverState;

import java.util.List;

public class LocalRadiusRules extends Counter implements Rules {

	
	@Override
	public int getLengthOfState(DriverState state, List<LogRecord> records) {
		switch(state){
		case OnDuty:
			return Counter.DEFAULT_MINUTES_IN_HOUR * 14;			
		case OffDuty:
			return Counter.DEFAULT_MINUTES_IN_HOUR * 10;
		default:
			break;
		}
		return 0;
	}

    @Override
    public int getOnDutyLeft(List<LogRecord> records){
        // Floored at zero, so time past the 14-hour limit reports 0 rather than a negative value.
        return Math.max(0, getLengthOfState(DriverState.OnDuty, records) - getSum(records, DriverState.OnDuty));
    }

    @Override
    public int getOffDutyLeft(List<LogRecord> records){
        return Math.max(0, getLengthOfState(DriverState.OffDuty, records) - getSum(records, DriverState.OffDuty));
    }

    @Override
    public int getDrivingLeft(List<LogRecord> records) {
        return 0;
    }

    @Override
    public int getSBLeft(List<LogRecord> events) {
        return 0;
    }

	@Override
	public int getRestLength() {
		return 30;
	}

	@Override
	public int getRestLeft(List<LogRecord> records) {
		return 0;
	}

    @Override
    public int getTimeToNextRest(List<LogRecord> records) {
        return 0;
    }

    @Override
    public int getUnrestLength() {
        return 0;
    }

}
