package com.syrabex.gorillatracks.helpers;

import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionType;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MaintenanceHelper {
    /**
     * The current driver's ADHOC inspections that have a positive externalId. No orderBy is set,
     * so the reversal flips whatever order the database returns.
     */
    public static List<Inspection> getInspections() throws SQLException {

        List<Inspection> maintenance = new LinkedList<>(DatabaseProvider.getInstance().getInspectionDao()
                .queryBuilder().where().eq("type",
                        InspectionType.ADHOC.ordinal()).and().gt("externalId", 0)
                .and().eq("idDriver", RulesHolder.getInstance().getCurrentUserId()).query());

        Collections.reverse(maintenance);

        return maintenance;
    }
}
