/*
 * Finds the index of the record that ends the latest qualifying rest in a list of log records, or
 * -1 when there is none, as on an empty list. One pass marks where OFF/SB time reaches 480
 * minutes, either in a single record or summed over a run of shorter ones. Another pass finds
 * sleeper records of at least 120 minutes that pair with another to reach 480. The later mark is
 * then pushed forward over the OFF/SB records that directly follow it.
 */
package com.syrabex.gorillatracks.services.rules.logic;

import com.syrabex.gorillatrack.model.database.DriverState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TexasIntrastateCPCounter implements CPCounter {

    private static final int SPLIT_THRESHOLD = 1440;

    @Override
    public int getCP(List<LogRecord> records) {
        int lastORHourIndex = -1;
        int hours = 0;
        int index = 0;
        for (LogRecord record: records) {
           // A single record of 480 minutes or more marks its own index without adding to hours,
           // while shorter ones accumulate, so OFF 300 then SB 200 reaches 500 and marks the SB
           // record. Any other state resets the run.
           if (record.getDriverState() == DriverState.OffDuty||record.getDriverState() == DriverState.SleepingBerth){
               if (record.getLength()>=480){
                    lastORHourIndex=index;
               } else {
                   hours += record.getLength();
               }
               if (hours>=480){
                   lastORHourIndex = index;
               }
           } else {
                hours = 0;
           }
            index++;
        }
        int lastSplitSBIndex = -1;
        HashMap<Integer, LogRecord> longSplitSBRecords = new HashMap<>();

        index = 0;

        for (LogRecord record: records) {
            if (record.getLength()>=120){
                if (record.getDriverState() == DriverState.SleepingBerth) {
                    longSplitSBRecords.put(index, record);
                }
            }
            index++;
        }

        if (!longSplitSBRecords.isEmpty()) {
            List<LogRecord> listLongSplitSB = new ArrayList<>(longSplitSBRecords.values());
            int startIndex = 0;
            List<Integer> indexes = new ArrayList<>();
            // Positions in listLongSplitSB follow the map's iteration order, which keySet shares,
            // so startIndex tracks the current entry's place in that list.
            for (Integer key : longSplitSBRecords.keySet()) {
                if (longSplitSBRecords.get(key).getLength()>=120) {
                    if (longSplitSBRecords.get(key).getDriverState() == DriverState.SleepingBerth) {
                        int i = getSBCombination(longSplitSBRecords.get(key), listLongSplitSB, key, startIndex);
                        indexes.add(i);
                    }
                }
                startIndex++;
            }
            if (!indexes.isEmpty()) {
                lastSplitSBIndex = Collections.max(indexes);
            }
        }
        int maxCPIndex;
        maxCPIndex   = Math.max(lastORHourIndex, lastSplitSBIndex);
        boolean priv = true;

        index = 0;

        int result = maxCPIndex;

        // Starting at maxCPIndex, result advances while records stay OFF/SB and freezes at the
        // first other state; with -1 the walk starts at the first record. Example: OFF 600, SB 60,
        // Driving 120 gives maxCPIndex 0 and result 1.
        for (LogRecord record : records) {
            if (priv) {
                if (index >= maxCPIndex) {
                    if ((record.getDriverState() == DriverState.OffDuty) ||
                            (record.getDriverState() == DriverState.SleepingBerth)) {
                        result = index;
                    } else {
                        priv = false;
                    }
                }
            }
            index++;
        }
        return result;
    }

    /**
     * Returns key when some entry after startIndex in listLong, other than record itself, is a
     * sleeper record of 120 or more minutes whose length plus record's reaches 480; otherwise
     * returns -1. For example, SB 300 with a later SB 200 gives 500 and returns key.
     */
    public static int getSBCombination(LogRecord record, List<LogRecord> listLong, int key, int startIndex) {
        int result = -1;

        int index = 0;
        for (LogRecord log : listLong) {
            if (index > startIndex) {
                if (record != log) {
                    if (log.getLength() >= 120)
                        if (log.getDriverState() == DriverState.SleepingBerth) {
                            if (record.getLength() + log.getLength() >= 480) {
                                return key;
                            }
                        }
                }
            }
            index++;
        }
        return result;
    }

}
