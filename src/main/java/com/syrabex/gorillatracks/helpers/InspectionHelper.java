/*
 * Reads a driver's DOT and DVIR inspections and DVIR documents through the shared DatabaseProvider
 * query builders, and appends an on-duty entry to a finalized daily log. prepareDailyLog finds the
 * non-pending log for one day and for the current user held by the RulesHolder singleton. If that
 * log has entries, it runs condition-change detection on the latest entry, switches the shared
 * driver state to OnDuty and stores a zero-length entry stamped with the last ELD readings. If
 * there is no log or it has no entries, it only clears the PC and YM flags and sets OnDuty.
 */
package com.syrabex.gorillatracks.helpers;

import android.content.Context;

import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.Document;
import com.syrabex.gorillatrack.model.database.DocumentType;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionType;
import com.syrabex.gorillatrack.model.database.LocationEntryType;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class InspectionHelper {

    /**
     * Type is matched against the stored enum ordinal, so reordering the InspectionType constants
     * would change which rows match.
     */
    public static List<Inspection> getDotInspections (long userId) throws SQLException {

        return DatabaseProvider.getInstance().getInspectionDao().queryBuilder()
                .where().eq("type", InspectionType.DOT.ordinal())
                .and().eq("idDriver",userId)
                .query();
    }

    //getDvir
    public static List<Document> getDocumentsFromSpecificDate(String date, long userId) throws SQLException {
        // Returns DVIR documents whose day is on or after date; the database compares the day
        // column with the given text, so date must use the same format as the stored days.
        return DatabaseProvider.getInstance().getDocumentDao().queryBuilder()
                .where().eq("idOwner", userId)
                .and().eq("type", DocumentType.DVIR.ordinal())
                .and().ge("day",date)
                .query();
    }

    /**
     * Same day rule as the document query, applied to DVIR inspections of userId.
     */
    public static List<Inspection> getDvirFromSpecificDate(String date, long userId) throws SQLException {

        return DatabaseProvider.getInstance().getInspectionDao().queryBuilder()
                .where().eq("type", InspectionType.DVIR.ordinal())
                .and().eq("idDriver",userId)
                .and().ge("day",date)
                .query();

    }

    public static void prepareDailyLog(String location, final String notes, String firstDate, Context context, boolean isEdit) throws SQLException {

        // Pending logs are skipped; queryForFirst yields null when no finalized log exists for
        // that day and user, which falls through to the else branch.
        DailyLog dl = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder()
                .where().ne("pending", true)
                .and().eq("day",firstDate)
                .and().eq("idDriver", RulesHolder.getInstance().getCurrentUserId())
                .queryForFirst();

        if (dl != null && dl.getEntries() != null && dl.getEntries().size() > 0) {

            // Sorting a copy leaves the log's own entry collection in its order; after the
            // natural-order sort, the last element is the entry the new one must follow.
            LinkedList<DailyLogEntry> entries = new LinkedList<>(dl.getEntries());
            Collections.sort(entries);
            DailyLogEntry last = entries.get(entries.size() - 1);

            // Detection runs on the log and its last entry before the new entry is created and
            // before the state is switched to OnDuty.
            RulesHolder.getInstance().indicateConditionChangeDailyLogValue
                    (RulesHolder.detectConditionChange
                                    (dl, last, false, false, false,
                                            false, false, false, context, isEdit),
                            dl, context, isEdit);

            RulesHolder.getInstance().setCurrentState(DriverState.OnDuty);

            DailyLogEntry entry = new DailyLogEntry(dl);

            // Start and end are both the previous entry's end, so the new entry has zero length
            // and leaves no gap; a last entry ending at 5000 gives a new entry spanning 5000 to
            // 5000.
            long start = last.getEndTime();
            entry.setDriverStatus(DriverState.OnDuty);
            entry.setMetadata(InspectionHelper.class.getSimpleName(), "prepareDailyLog", 94);
            entry.setStartTime(start);
            entry.setEndTime(start);
            entry.setLocation(location);
            entry.setNote(notes);
            entry.setPersonalUse(false);
            entry.setYardMoves(false);
            entry.setmVehicleId(RulesHolder.getInstance().getCurrentVehicleId());

            EldData eldData = EldService.getLastData(context);
            entry.setEngineHours(eldData.getEngineHours());
            entry.setOdometer(eldData.getOdometer());

            // In AOBRD mode the entry is flagged as an AOBRD edit.
            if (new PreferencesHelper(context).getIsAOBRD()) {
                entry.setmIsAOBRDEdit(true);
            }
            // Edits record the location as entered manually.
            if (isEdit){
                entry.setLocationEntryType(LocationEntryType.MANUALLY.toString());
            }
            // Only the new entry is written; the DailyLog row itself is not saved here.
            DatabaseProvider.getInstance().getDailyLogEntryDao().create(entry);

        } else {
            // With no finalized log or no entries, nothing is written and only the shared flags
            // and state change.
            RulesHolder.getInstance().setPC(false);
            RulesHolder.getInstance().setYM(false);
            RulesHolder.getInstance().setCurrentState(DriverState.OnDuty);
        }
    }
}
