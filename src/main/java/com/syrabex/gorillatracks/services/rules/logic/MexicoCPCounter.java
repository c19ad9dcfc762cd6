/*
 * Finds the control point index for Mexico. It is the last OffDuty or SleepingBerth record of 8
 * hours or more, or the one that brings a run of shorter consecutive breaks to 8 hours. The index
 * is then pushed forward over rest records that directly follow it.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.DriverState;

import java.util.List;

public class MexicoCPCounter implements CPCounter {

	@Override
	public int getCP(List<LogRecord> records) {
		
		int lastLongBreak = -1;
		int currentIndex = 0;
		
		int sumOfSeqBreaks = 0;
		for (LogRecord rec :
				records) {
			
				if(rec.getDriverState() == DriverState.OffDuty ||
						rec.getDriverState() == DriverState.SleepingBerth){
					if(rec.getLength() >= Counter.DEFAULT_MINUTES_IN_HOUR * 8){					
						lastLongBreak = currentIndex;
					} else {
						sumOfSeqBreaks += rec.getLength();
					}
					// Example: OffDuty 5 hours then SleepingBerth 4 hours sum to 9, marking the
					// second record; a long break never adds to this sum.
					if(sumOfSeqBreaks >= Counter.DEFAULT_MINUTES_IN_HOUR * 8){					
						lastLongBreak = currentIndex;
					}
				} else {
					sumOfSeqBreaks = 0;
				}
				currentIndex++;
		}
		
		boolean restStarted = true;
		int cp = lastLongBreak;
		currentIndex = 0;
		for (LogRecord rec :
				records) {
			
			if(restStarted && currentIndex >= lastLongBreak){				
					if(rec.getDriverState() == DriverState.OffDuty ||
							rec.getDriverState() == DriverState.SleepingBerth){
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
