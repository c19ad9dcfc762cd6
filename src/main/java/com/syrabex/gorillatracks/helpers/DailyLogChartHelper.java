/*
 * Edits a day's log chart measured in minutes. fillStatesArray builds a per-minute DriverState
 * array from chart point pairs and read-only entries. processOldEntries compares existing entries
 * with an edited range from left up to right, keeping, trimming or splitting each overlap.
 * fillHolesInLog then creates new entries for every minute that neither result list covers, taking
 * the status from the state array. Both builders return the same two lists in the shared map under
 * "entriesToPreserve" and "entriesToAdd". changeVisibilityOfYardMovesAndPersonalUse decides which
 * annotation rows fit a status.
 */
package com.syrabex.gorillatracks.helpers;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.syrabex.controldailylog.DailyLogChart;
import com.syrabex.controldailylog.data.Entry;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.LocationEntryType;
import com.syrabex.gorillatracks.driverscreens.dailylogs.EditChartFragment;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * {@link DailyLogChart} helper class
 */
public class DailyLogChartHelper {

    /**
     * Change visibility of annotations
     */
    public static void changeVisibilityOfYardMovesAndPersonalUse(DriverState driverState, Context context, LinearLayout personalUse, LinearLayout yardMoves,
                                                                 LinearLayout annotationOilField, LinearLayout nonDotTrip, LinearLayout annotationExemption) {
        // On duty shows yard moves and non-DOT trip according to preferences. Off duty shows
        // personal use and exemption according to preferences, and oil field when RulesHolder
        // lists OilFieldException. Any other status hides all five rows.
        PreferencesHelper helper = new PreferencesHelper(context);
        if (driverState == DriverState.OnDuty) {
            if (!helper.isYardMovesEnabled()) {
                yardMoves.setVisibility(View.GONE);
            } else {
                yardMoves.setVisibility(View.VISIBLE);
            }

            // non dot trip
            if (!helper.isNonDotTripEnabled()) {
                nonDotTrip.setVisibility(View.GONE);
            } else {
                nonDotTrip.setVisibility(View.VISIBLE);
            }

            personalUse.setVisibility(View.GONE);
            annotationOilField.setVisibility(View.GONE);
            annotationExemption.setVisibility(View.GONE);
        } else if (driverState == DriverState.OffDuty) {

            // yard moves always gone
            yardMoves.setVisibility(View.GONE);

            // non dot trip always gone
            nonDotTrip.setVisibility(View.GONE);


            if (!helper.isPersonalConveyenceEnabled()) {
                personalUse.setVisibility(View.GONE);
            } else {
                personalUse.setVisibility(View.VISIBLE);
            }


            if (RulesHolder.getInstance().getExceptionTypes().contains(ExceptionTypes.OilFieldException)) {
                annotationOilField.setVisibility(View.VISIBLE);
            } else {
                annotationOilField.setVisibility(View.GONE);
            }

            if (!helper.isAGExemptionEnabled()) {
                annotationExemption.setVisibility(View.GONE);
            } else {
                annotationExemption.setVisibility(View.VISIBLE);
            }
        } else {
            //hide all annotation fields otherwise
            yardMoves.setVisibility(View.GONE);
            personalUse.setVisibility(View.GONE);
            annotationOilField.setVisibility(View.GONE);
            nonDotTrip.setVisibility(View.GONE);
            annotationExemption.setVisibility(View.GONE);
        }
    }

    /**
     * Process old entries
     */
    public static Map<String, List<DailyLogEntry>> processOldEntries(int left, int right, DriverState driverState,
                                                                     List<DailyLogEntry> entriesToPreserve, List<DailyLogEntry> entriesToAdd,
                                                                     DailyLog dailyLog, EditText addressEditText, EditText logNoteEditText,
                                                                     Map<String, List<DailyLogEntry>> entryTypes, boolean dailyLogLocationEntryType,
                                                                     boolean isYardMoves, boolean isPersonalUse, boolean isOilFieldAnnotation,
                                                                     boolean isNonDotAnnotation, boolean isExemptionAnnotation,
                                                                     EditChartFragment.VehicleToPreserveCallback vehicleToPreserveCallback) {

        // Each of the four slots holds at most one entry; if several entries match the same case,
        // the later one in the list replaces the earlier.
        DailyLogEntry keep = null;
        DailyLogEntry splitBeginning = null;
        DailyLogEntry splitEnding = null;
        DailyLogEntry possibleDoubleSplit = null;
        // The value is overwritten by every entry that is preserved or classified, so the callback
        // receives the vehicle id of the last such entry, and -1 only when there is none.
        Long vehicleToPreserve = -1l;
        for (DailyLogEntry dailyLogEntry : dailyLog.getEntries()) {
            // An entry overlaps the edited range when it ends after left and starts before right;
            // read-only entries never count as overlapping and are preserved unchanged.
            if (dailyLogEntry.getSafeEndTime() > left &&
                    dailyLogEntry.getStartTime() < right &&
                    (dailyLogEntry.getReadOnly() == null || !dailyLogEntry.getReadOnly())) {
                // With left 60 and right 120, an entry from 60 to 120 is kept and rewritten in
                // place.
                if (dailyLogEntry.getStartTime() == left && dailyLogEntry.getSafeEndTime() == right) {
                    keep = dailyLogEntry;
                    vehicleToPreserve = dailyLogEntry.getmVehicleId();
                }
                // With left 60 and right 120, an entry from 30 to 90 is trimmed to 30–60.
                if (dailyLogEntry.getStartTime() < left && dailyLogEntry.getSafeEndTime() > left && dailyLogEntry.getSafeEndTime() <= right) {
                    splitEnding = dailyLogEntry;
                    vehicleToPreserve = dailyLogEntry.getmVehicleId();
                }
                // With left 60 and right 120, an entry from 90 to 150 becomes 120–150.
                if (dailyLogEntry.getStartTime() >= left && dailyLogEntry.getStartTime() < right && dailyLogEntry.getSafeEndTime() > right) {
                    splitBeginning = dailyLogEntry;
                    vehicleToPreserve = dailyLogEntry.getmVehicleId();
                }
                // With left 60 and right 120, an entry from 30 to 150 is split into 30–60 and
                // 120–150. The four conditions exclude one another, and an overlapping entry that
                // matches none of them, such as 70–100, goes into neither list and so drops out of
                // the result.
                if (dailyLogEntry.getStartTime() < left && dailyLogEntry.getSafeEndTime() > right) {
                    possibleDoubleSplit = dailyLogEntry;
                    vehicleToPreserve = dailyLogEntry.getmVehicleId();
                }
            } else {
                // Entries outside the range, and read-only entries, pass through untouched.
                entriesToPreserve.add(dailyLogEntry);
                vehicleToPreserve = dailyLogEntry.getmVehicleId();
            }
        }
        // Yard moves and non-DOT trip are set only for OnDuty; personal use, oil field and
        // exemption are set only for OffDuty. The same rules hold in getNewDailyLogEntry.
        if (keep != null) {
            // entry exactly matches the edited range: apply the new status, note, location and annotations
            keep.setDriverStatus(driverState);
            keep.setMetadata("DailyLogChartHelper", "processOldEntries", 147);
            keep.setNote(logNoteEditText.getText().toString());
            keep.setLocation(addressEditText.getText().toString());
            // When the flag is false, the entry keeps its existing location entry type.
            if (dailyLogLocationEntryType) {
                keep.setLocationEntryType(LocationEntryType.MANUALLY.toString());
            }
            keep.setYardMoves(isYardMoves && driverState == DriverState.OnDuty);
            keep.setmNonDotTripEnabled(isNonDotAnnotation && driverState == DriverState.OnDuty);
            keep.setPersonalUse(isPersonalUse && driverState == DriverState.OffDuty);
            keep.setOilFieldWaiting(isOilFieldAnnotation && driverState == DriverState.OffDuty);
            keep.setAGExemption(isExemptionAnnotation && driverState == DriverState.OffDuty);
            entriesToPreserve.add(keep);
        }

        // The copy covers the part before left and the original keeps the part after right. Oil
        // field, non-DOT and exemption flags are rechecked against the status. Personal use and
        // yard moves are copied as they are. The copy keeps the original entry's vehicle id.
        if (possibleDoubleSplit != null) {
            // we need 2 chopped entries :(
            DailyLogEntry extraChopped = new DailyLogEntry(dailyLog);
            extraChopped.setDriverStatus(possibleDoubleSplit.getDriverState());
            extraChopped.setMetadata("DailyLogChartHelper", "processOldEntries", 163);
            extraChopped.setStartTime(possibleDoubleSplit.getStartTime());
            extraChopped.setEndTime((long) left);
            extraChopped.setNote(possibleDoubleSplit.getNote());
            extraChopped.setLocation(possibleDoubleSplit.getLocation());
            extraChopped.setLocationEntryType(possibleDoubleSplit.getLocationEntryType());
            extraChopped.setPersonalUse(possibleDoubleSplit.getPersonalUse());
            extraChopped.setOilFieldWaiting(possibleDoubleSplit.getOilFieldWaiting() && possibleDoubleSplit.getDriverState() == DriverState.OffDuty);
            extraChopped.setmNonDotTripEnabled(possibleDoubleSplit.getmNonDotTripEnabled() && possibleDoubleSplit.getDriverState() == DriverState.OnDuty);
            extraChopped.setAGExemption(possibleDoubleSplit.getAGExemption() && possibleDoubleSplit.getDriverState() == DriverState.OffDuty);
            extraChopped.setYardMoves(possibleDoubleSplit.getYardMoves());
            extraChopped.setmVehicleId(possibleDoubleSplit.getmVehicleId());
            entriesToAdd.add(extraChopped);
            possibleDoubleSplit.setStartTime((long) right);
            entriesToPreserve.add(possibleDoubleSplit);
        }

        // Only the end moves, to left; the start stays.
        if (splitEnding != null) {
            splitEnding.setEndTime((long) left);
            entriesToPreserve.add(splitEnding);
        }
        // Only the start moves, to right; the end stays.
        if (splitBeginning != null) {
            splitBeginning.setStartTime((long) right);
            entriesToPreserve.add(splitBeginning);
        }

        // The map receives the caller's own list objects, so changes made here are also visible
        // through the lists that were passed in.
        entryTypes.put("entriesToPreserve", entriesToPreserve);
        entryTypes.put("entriesToAdd", entriesToAdd);

        // The callback runs before the method returns, with the id chosen in the loop above.
        vehicleToPreserveCallback.onVehicleToPreserve(vehicleToPreserve);
        return entryTypes;
    }

    /**
     * Fill holes in log
     */
    public static Map<String, List<DailyLogEntry>> fillHolesInLog(DriverState[] states, List<DailyLogEntry> entriesToPreserve,
                                                                  List<DailyLogEntry> entriesToAdd, DailyLog dailyLog, boolean isPersonalUse,
                                                                  boolean isYardMoves, boolean isOilFieldAnnotation, boolean isNonDotAnnotation,
                                                                  boolean isExemptionAnnotation, EditText addressEditText, EditText logNoteEditText,
                                                                  Map<String, List<DailyLogEntry>> entryTypes, boolean dailyLogLocationEntryType,
                                                                  long schemedCurrentMinutes, Long vehicleId) {

        // if it's today we should only fill holes up to the current time
        int filledHolesLimit = DailyLogChart.MINUTES_IN_DAY;
        if (RulesHolder.isToday(dailyLog.getDay())) {
            // Today's holes are only filled up to the current minute, for example 600 at 10:00, so
            // no entry reaches past that minute.
            filledHolesLimit = (int) schemedCurrentMinutes;
        }

        // One flag per minute of the day; true means an existing result entry already covers that
        // minute.
        boolean filledMinutes[] = new boolean[DailyLogChart.MINUTES_IN_DAY];
        Arrays.fill(filledMinutes, false);

        // Arrays.fill covers start up to but not including the end, so an entry from 30 to 60
        // marks minutes 30 to 59. Times outside the array or a start after the end make it throw.
        for (DailyLogEntry entryToPreserve : entriesToPreserve) {
            Arrays.fill(filledMinutes, entryToPreserve.getStartTime().intValue(),
                    entryToPreserve.getSafeEndTime().intValue(), true);
        }
        for (DailyLogEntry entryToAdd : entriesToAdd) {
            Arrays.fill(filledMinutes, entryToAdd.getStartTime().intValue(),
                    entryToAdd.getSafeEndTime().intValue(), true);
        }

        DailyLogEntry currentDailyLogEntry = null;
        // For example, if minutes 60 to 89 are empty with OnDuty from 60 and Driving from 75, the
        // loop opens OnDuty at 60, closes it at 75, opens Driving at 75 and closes it at 90 where
        // filled minutes resume.
        for (int i = 0; i < filledHolesLimit; ++i) {
            if (currentDailyLogEntry != null) {
                if (filledMinutes[i]) {
                    // stop processing entry
                    currentDailyLogEntry.setEndTime((long) i);
                    entriesToAdd.add(currentDailyLogEntry);
                    currentDailyLogEntry = null;
                } else {
                    // A null state continues the open entry; only a different non-null state
                    // closes it and starts another.
                    if (states[i] != null && currentDailyLogEntry.getDriverState() != states[i]) {
                        currentDailyLogEntry.setEndTime((long) i);
                        entriesToAdd.add(currentDailyLogEntry);
                        DriverState ds = states[i];
                        int start = i;
                        currentDailyLogEntry = getNewDailyLogEntry(ds, start, dailyLog, addressEditText, logNoteEditText,
                                isPersonalUse, isYardMoves, isNonDotAnnotation, isExemptionAnnotation, isOilFieldAnnotation, dailyLogLocationEntryType, vehicleId);
                    }
                }
            } else {
                if (!filledMinutes[i]) {
                    DriverState ds = states[i];
                    int start = i;
                    // A hole whose minute has no state takes the nearest earlier state, and the
                    // start moves back with it, so the new entry begins at the minute where that
                    // state was found. If no state is found, the entry starts at 0 with the state
                    // of minute 0.
                    while (ds == null && start > 0) {
                        ds = states[--start];
                    }
                    currentDailyLogEntry = getNewDailyLogEntry(ds, start, dailyLog, addressEditText, logNoteEditText,
                            isPersonalUse, isYardMoves, isNonDotAnnotation, isExemptionAnnotation, isOilFieldAnnotation, dailyLogLocationEntryType, vehicleId);
                }
            }
        }

        // An entry still open at the limit is closed there, for example at 600 for today at 10:00
        // or at the end of the day otherwise.
        if (currentDailyLogEntry != null) {
            currentDailyLogEntry.setEndTime((long) filledHolesLimit);
            entriesToAdd.add(currentDailyLogEntry);
        }

        entryTypes.put("entriesToPreserve", entriesToPreserve);
        entryTypes.put("entriesToAdd", entriesToAdd);

        return entryTypes;
    }

    /**
     * Create new daily log entry
     */
    private static DailyLogEntry getNewDailyLogEntry(DriverState state, long start, DailyLog dailyLog, EditText addressEditText,
                                                     EditText logNoteEditText, boolean isPersonalUse, boolean isYardMoves,
                                                     boolean isNonDotAnnotation, boolean isExemptionAnnotation,
                                                     boolean isOilFieldAnnotation, boolean dailyLogLocationEntryType, Long vehicleId) {
        // The entry starts with zero length, ending at its start; fillHolesInLog sets the real end
        // when it closes the entry.
        DailyLogEntry result = new DailyLogEntry(dailyLog);
        result.setDriverStatus(state);
        result.setMetadata("DailyLogChartHelper", "getNewDailyLogEntry", 309);
        result.setStartTime(start);
        result.setEndTime(start);

        result.setNote(logNoteEditText.getText().toString());
        result.setLocation(addressEditText.getText().toString());
        if (dailyLogLocationEntryType) {
            result.setLocationEntryType(LocationEntryType.MANUALLY.toString());
        }
        result.setPersonalUse(state == DriverState.OffDuty && isPersonalUse);
        result.setYardMoves(state == DriverState.OnDuty && isYardMoves);
        result.setOilFieldWaiting(state == DriverState.OffDuty && isOilFieldAnnotation);
        result.setmNonDotTripEnabled(state == DriverState.OnDuty && isNonDotAnnotation);
        result.setAGExemption(state == DriverState.OffDuty && isExemptionAnnotation);
        return result;
    }

    /**
     * Fill in states array
     */
    public static DriverState[] fillStatesArray(DriverState[] stateArray, DailyLogChart lineChart, DailyLog dailyLog) {
        // Chart points come in pairs: the first gives the start index and the state value, and the
        // second gives the end index. An odd last point is ignored.
        List<Entry> yV = lineChart.getYValues();
        // y values go in pairs, walk through each even index with the next one
        for (int i = 0; i < yV.size() - 1; i += 2) {
            Entry entryX = yV.get(i);
            Entry entryXplus1 = yV.get(i + 1);
            // Indexes are scaled by DailyLogChart.STEP to turn chart positions into minutes.
            int start = entryX.getXIndex() * DailyLogChart.STEP;
            int end = entryXplus1.getXIndex() * DailyLogChart.STEP;
            DriverState state = DailyLogsHelper.driverStateByIndex((int) entryX.getVal());
            // The chart fill includes the end minute (end + 1 as the bound) and is clamped to the
            // array, so a pair reaching the end of the day stops at the last slot.
            Arrays.fill(stateArray, Math.min(stateArray.length - 1, start), Math.min(stateArray.length, end + 1), state);
        }

        // fill readonly from entries in dailyLog
        for (DailyLogEntry entry : dailyLog.getEntries()) {
            // Only read-only entries are copied here.
            if (entry.getReadOnly() == null || !entry.getReadOnly()) {
                continue;
            }
            int start = entry.getStartTime().intValue();
            int end = entry.getSafeEndTime().intValue();
            DriverState state = entry.getDriverState();
            // Applied after the chart values, so read-only states replace whatever the chart set.
            // Unlike the chart pairs above, the end minute is excluded here.
            Arrays.fill(stateArray, Math.min(stateArray.length - 1, start), Math.min(stateArray.length, end), state);
        }
        return stateArray;
    }

}
