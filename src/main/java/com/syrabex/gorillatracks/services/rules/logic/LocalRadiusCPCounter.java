/*
 * Finds a control point index for local-radius rules: the last OffDuty or SleepingBerth record of
 * at least 10 hours, pushed forward over OffDuty records that directly follow it.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.DriverState;

import java.util.List;

public class LocalRadiusCPCounter implements CPCounter {

	@Override
	public int getCP(List<LogRecord> records) {
		
		int lastLongBreak = -1;
		int currentIndex = 0;
		for (LogRecord rec :
				records) {
			
				if((rec.getDriverState() == DriverState.OffDuty ||
						rec.getDriverState() == DriverState.SleepingBerth) &&
						rec.getLength() >= Counter.DEFAULT_MINUTES_IN_HOUR * 10){					
					lastLongBreak = currentIndex;
				}
				currentIndex++;
		}
		
		// With no long break the scan starts at index 0, so leading OffDuty records set the
		// result; otherwise it stays -1.
		boolean restStarted = true;
		int cp = lastLongBreak;
		currentIndex = 0;
		for (LogRecord rec :
				records) {
			
			if(restStarted && currentIndex >= lastLongBreak){				
					if(rec.getDriverState() == DriverState.OffDuty){
						cp = currentIndex;
					} else {
						restStarted = false;
					}
			}
		
			currentIndex++;			
		}	
		
		return cp;

	}

}
