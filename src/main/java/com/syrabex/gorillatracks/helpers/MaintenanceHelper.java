package com.syrabex.gorillatracks.helpers;

import com.j256.ormlite.stmt.Where;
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
     * The current driver's ADHOC inspections that are not sent yet or have a positive externalId
     * (work-order copies have a negative one). No orderBy is set, so the reversal flips whatever
     * order the database returns.
     */
    public static List<Inspection> getInspections() throws SQLException {

        Where<Inspection, Long> where = DatabaseProvider.getInstance().getInspectionDao().queryBuilder().where();
        List<Inspection> maintenance = new LinkedList<>(where.and(where.eq("type", InspectionType.ADHOC.ordinal()),
                where.or(where.isNull("externalId"), where.gt("externalId", 0)),
                where.eq("idDriver", RulesHolder.getInstance().getCurrentUserId())).query());

        Collections.reverse(maintenance);

        return maintenance;
    }
}
