/*
 * Each test stores the orders once by opening the mechanic screen, and the first two then run the
 * sync again by switching to a work-order list. The checks are that a part that did not change
 * keeps its row, that an order with a null state or with no inspection does not stop the others
 * from updating, and that a new trailer order listed first with no inspection does not keep orders
 * 5 and 6 from being stored.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.app.fleetlocate.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.syrabex.gorillatrack.model.database.PartDetails;
import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatracks.MechanicActivity;
import com.syrabex.gorillatracks.mechanicscreens.MechanicTest;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import org.junit.Test;

import java.util.List;

/** The work-order sync run again over orders already stored (SyncDataUtils.checkFieldsUpdate). */
public class WorkOrderSyncTest extends MechanicTest {

    @Test
    public void unchangedPartsKeepTheirRows() throws Exception {
        useData(data -> order(data, 6).add("parts", JsonParser.parseString(
                "[{\"id\": 3, \"partName\": \"Brake pad set\", \"orderedQty\": 1, \"cost\": 85.0}]")));
        MechanicActivity activity = openMechanic();
        // Row id from the first sync, compared after the second.
        Long row = parts().get(0).getId();
        menu(activity, R.id.menu_workorders_scheduled, WorkOrderScheduledFragment.class);
        assertEquals(1, parts().size());
        // Same id: the row was kept, not deleted and inserted again.
        assertEquals(row, parts().get(0).getId());
    }

    @Test
    public void theSyncGoesOnPastAnOrderWithoutStateOrInspection() throws Exception {
        MechanicActivity activity = openMechanic();
        // State cleared in the database only; the backend still sends NOT_STARTED.
        DatabaseProvider.getInstance().getWorkOrderDao().updateRaw("UPDATE workOrder SET state = NULL WHERE id = 5");
        // Changes the backend data after the first load, for the second sync to pick up.
        backend.edit(data -> {
            order(data, 6).remove("inspection");
            order(data, 6).addProperty("note", "Use synthetic oil");
        });
        menu(activity, R.id.menu_workorders_new, WorkOrderNewFragment.class);
        assertEquals(WorkOrderState.NOT_STARTED, DatabaseProvider.getInstance().getWorkOrderDao().queryForId(5L).getState());
        assertEquals("Use synthetic oil", DatabaseProvider.getInstance().getWorkOrderDao().queryForId(6L).getNote());
    }

    /** A new trailer order that has no inspection yet, listed first, does not stop the orders after it. */
    @Test
    public void theSyncGoesOnPastANewTrailerOrderWithoutInspection() throws Exception {
        useData(data -> {
            // A new array puts order 8 ahead of the orders already in the data.
            JsonArray orders = new JsonArray();
            orders.add(JsonParser.parseString("{\"id\": 8, \"type\": \"REPAIR\", \"state\": \"NOT_STARTED\","
                    + " \"description\": \"Reefer door seal torn\", \"createDate\": \"2024-01-11\", \"reporterName\": \"Fiona Fleet\","
                    + " \"unitType\": \"TRAILER\", \"trailerId\": 21, \"files\": [], \"parts\": []}"));
            orders.addAll(data.getAsJsonArray("workOrders"));
            data.add("workOrders", orders);
        });
        openMechanic();
        assertNotNull("order 5 stored", DatabaseProvider.getInstance().getWorkOrderDao().queryForId(5L));
        assertNotNull("order 6 stored", DatabaseProvider.getInstance().getWorkOrderDao().queryForId(6L));
    }

    /**
     * The part rows stored for order 6.
     */
    private static List<PartDetails> parts() throws Exception {
        return DatabaseProvider.getInstance().getPartsDao().queryForEq("idWorkOrder", 6L);
    }
}
