/*
 * Covers the scheduled-orders list and the work screen for an order in it. Groups come from the
 * orders' begin dates: the first test adds order 8, IN_PROGRESS on 2024-01-15, beside order 6 on
 * 2024-01-12 and expects two groups in that order. The second test opens order 6, fills labour
 * cost, cause and notes, submits, and checks both the POST and what is stored. The third clears
 * the inspection's vehicle in the database and checks that the row falls back to the order's own
 * vehicle.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatracks.MechanicActivity;
import com.syrabex.gorillatracks.mechanicscreens.MechanicTest;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import org.junit.Test;

/** Jobs 4 and 5: the scheduled list grouped by begin date, and working an order from it. */
public class WorkOrderScheduledTest extends MechanicTest {

    @Test
    public void scheduledOrdersAreGroupedByBeginDate() throws Exception {
        useData(data -> {
            JsonObject other = order(data, 6).deepCopy();
            // A copy of order 6 with a new id, another state and a later begin date, so it lands
            // in a second group.
            other.addProperty("id", 8);
            other.addProperty("state", "IN_PROGRESS");
            other.addProperty("beginDate", "2024-01-15");
            data.getAsJsonArray("workOrders").add(other);
        });
        MechanicActivity activity = openMechanic();
        menu(activity, R.id.menu_workorders_scheduled, WorkOrderScheduledFragment.class);
        ExpandableListAdapter adapter = ((ExpandableListView) activity.findViewById(R.id.list_orders)).getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        assertEquals("2024-01-12", adapter.getGroup(0));
        // Order 8 is the first child of group 1, the 2024-01-15 group, so IN_PROGRESS orders are
        // listed here too.
        assertEquals(8L, (long) ((WorkOrder) adapter.getChild(1, 0)).getId());
    }

    @Test
    public void workingAnOrderPostsItAndUpdatesTheRow() throws Exception {
        useDataWithSignature(data -> {
            order(data, 6).add("parts", JsonParser.parseString(
                    "[{\"id\": 1, \"partName\": \"Oil filter\", \"orderedQty\": 2, \"cost\": 12.5}]"));
            order(data, 6).addProperty("partCost", 25.0);
        });
        MechanicActivity activity = openMechanic();
        openScheduledOrder(activity);

        // Tapping the progress icon reveals the labour cost field checked next.
        activity.findViewById(R.id.img_progress).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_labour_cost).getVisibility());
        ((EditText) activity.findViewById(R.id.edit_labour_cost)).setText("40");
        ((EditText) activity.findViewById(R.id.edit_cause)).setText("Old oil");
        ((EditText) activity.findViewById(R.id.edit_notes)).setText("Done by noon");
        activity.findViewById(R.id.btn_submit).performClick();
        waitUntil(() -> shown(activity, WorkOrderScheduledFragment.class) && idle(activity));

        JsonObject posted = posted("workOrder", 0).getAsJsonObject("workOrder");
        assertEquals("IN_PROGRESS", posted.get("state").getAsString());
        assertEquals(40.0, posted.get("labourCost").getAsDouble(), 0);
        assertEquals(2, posted.getAsJsonArray("parts").get(0).getAsJsonObject().get("orderedQty").getAsInt());
        WorkOrder order = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(6L);
        assertEquals(WorkOrderState.IN_PROGRESS, order.getState());
        // Stored cost = labour 40 + partCost 25 = 65.
        assertEquals(40.0 + 25.0, order.getCost(), 0);
        // The part is stored once for order 6.
        assertEquals(1, DatabaseProvider.getInstance().getPartsDao().queryForEq("idWorkOrder", 6L).size());
        assertEquals("Old oil", order.getCause());
        assertEquals("Done by noon", order.getNote());
    }

    @Test
    public void anOrderWhoseInspectionNamesNoVehicleShowsItsOwnVehicle() throws Exception {
        MechanicActivity activity = openMechanic();
        Inspection inspection = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(6L).getInspection();
        // Raw SQL writes NULL straight into the inspection row, so the list built next finds no
        // vehicle on it.
        DatabaseProvider.getInstance().getInspectionDao().updateRaw(
                "UPDATE inspection SET idVehicle = NULL WHERE id = ?", String.valueOf(inspection.getId()));
        ExpandableListView list = menu(activity, R.id.menu_workorders_scheduled, WorkOrderScheduledFragment.class)
                .getView().findViewById(R.id.list_orders);
        // Builds group 0's first child view directly, with no view to recycle.
        View row = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        assertEquals("Truck 11", ((TextView) row.findViewById(R.id.txt_unit_id)).getText().toString());
    }
}
