/*
 * Queries a mechanic's work orders through the ORMLite DAO from DatabaseProvider and checks the
 * date strings entered for them. The state column is compared with WorkOrderState ordinals, so the
 * queries depend on the enum's declaration order. The date checks parse strings with DateFormatter
 * and treat equal dates as being in order.
 */
package com.syrabex.gorillatracks.helpers;

import com.j256.ormlite.stmt.Where;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;

import java.sql.SQLException;
import java.util.List;

public class WorkOrderHelper {

    /**
     * Gets all not started work orders of the mechanic from database.
     */
    public static List<WorkOrder> getAllWorkOrders(long idMechanic) throws java.sql.SQLException{
        return DatabaseProvider.getInstance()
                .getWorkOrderDao()
                .queryBuilder()
                .where()
                .eq("state", WorkOrderState.NOT_STARTED.ordinal())
                .and()
                .eq("idMechanic",idMechanic).query();
    }

    /**
     * Returns null when no row matches. An order that exists but is not NOT_STARTED, or that
     * belongs to another mechanic, is also not found.
     */
    public static WorkOrder getWorkOrderById(Long idWorkOrder, long idMechanic) throws java.sql.SQLException{
        return DatabaseProvider.getInstance()
                .getWorkOrderDao()
                .queryBuilder()
                .where()
                .eq("state", WorkOrderState.NOT_STARTED.ordinal())
                .and()
                .eq("idMechanic",idMechanic)
                .and()
                .idEq(idWorkOrder).queryForFirst();
    }

    /**
     * Gets the mechanic's scheduled, in progress and awaiting parts work orders from database.
     */
    public static List<WorkOrder> getScheduledWorkOrders(long idMechanic) throws java.sql.SQLException{
        // The eq, isNotNull and or calls passed as arguments each add a clause to this same Where,
        // and and(...) combines them. A row matches on mechanic, non-null state, and a state of
        // one of the three values.
        Where where = DatabaseProvider.getInstance()
                .getWorkOrderDao()
                .queryBuilder()
                .where();
        return where.and(
                where.eq("idMechanic", idMechanic),
                where.isNotNull("state"),
                where.or(
                        where.eq("state", WorkOrderState.SCHEDULED.ordinal()),
                        where.eq("state", WorkOrderState.IN_PROGRESS.ordinal()),
                        where.eq("state", WorkOrderState.AWAITING_PARTS.ordinal())
                )
        ).query();
    }

    /**
     * Null and empty strings count as not set; whitespace-only strings count as set.
     */
    public static boolean isDateInstalled(String date) {
        return date != null && !date.isEmpty();
    }

    /**
     * True when begin is not after end, so the same date for both returns true.
     */
    public static boolean isBeginDateBeforeEndDate(String beginDate, String endDate){
        return !DateFormatter.getDateFromDateStr(beginDate)
                .after(DateFormatter.getDateFromDateStr(endDate));
    }

    /**
     * Actual and expected dates must both be set, and created ≤ actual ≤ expected must hold. The
     * && chain stops before any parsing when either date is missing.
     */
    public static boolean isCorrectDate(String actualDate, String expectedDeliveryDate, String createdDate) {
        return isDateInstalled(actualDate) && isDateInstalled(expectedDeliveryDate) &&
                isBeginDateBeforeEndDate(actualDate, expectedDeliveryDate) &&
                isBeginDateBeforeEndDate(createdDate, actualDate) &&
                isBeginDateBeforeEndDate(createdDate, expectedDeliveryDate);
    }
}
