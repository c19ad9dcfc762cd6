/*
 * Checks the new-orders list against the backend data: order 5, NOT_STARTED, is stored with its
 * inspection and is the only row, while scheduled order 6 is stored but not listed. Scheduling
 * goes through WorkOrderNewDetailsFragment: an end date before the begin date gives only an alert
 * and no POST, and valid dates post state SCHEDULED with ISO dates and store that state. The last
 * test lists order 5 twice and records the highest adapter count seen while a refresh runs.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import static org.junit.Assert.assertEquals;

import android.database.DataSetObserver;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.app.fleetlocate.R;
import com.google.gson.JsonObject;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatracks.MechanicActivity;
import com.syrabex.gorillatracks.mechanicscreens.MechanicTest;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import org.junit.Test;

import java.util.List;

/** Jobs 2 and 3: the new work orders from GET workOrder, and scheduling one. */
public class WorkOrderNewTest extends MechanicTest {

    @Test
    public void newOrdersAreStoredWithTheirInspectionsAndListed() throws Exception {
        MechanicActivity activity = openMechanic();
        WorkOrder order = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(5L);
        assertEquals(WorkOrderState.NOT_STARTED, order.getState());
        assertEquals("Brakes squeal when stopping", order.getConcern());
        Inspection inspection = order.getInspection();
        assertEquals("-5", inspection.getExternalId());
        assertEquals(1, inspection.getConditions().size());
        // order 6 is already scheduled: stored, not listed among the new ones
        assertEquals(WorkOrderState.SCHEDULED, DatabaseProvider.getInstance().getWorkOrderDao().queryForId(6L).getState());
        ListView list = activity.findViewById(R.id.list_workorders);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(5L, (long) ((WorkOrder) list.getAdapter().getItem(0)).getId());
    }

    @Test
    public void schedulingChecksTheDatesAndPostsTheOrder() throws Exception {
        MechanicActivity activity = openMechanic();
        ListView list = activity.findViewById(R.id.list_workorders);
        // Clicking the first row opens that order's details screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitUntil(() -> shown(activity, WorkOrderNewDetailsFragment.class));

        // Months are zero-based here: (2024, 0, 12) is posted as 2024-01-12.
        pickDate(activity, R.id.edit_begin_date, 2024, 0, 12);
        // End on the 11th, a day before the begin date.
        pickDate(activity, R.id.edit_end_date, 2024, 0, 11);
        activity.findViewById(R.id.btn_submit).performClick();
        // the end before the begin: only the alert, nothing sent
        assertEquals(activity.getString(R.string.workorder_dialog_bad_date_message), dialogMessage());
        assertEquals(0, backend.received("POST", "workOrder").size());

        // The 14th is after the 12th, so this submit goes through.
        pickDate(activity, R.id.edit_end_date, 2024, 0, 14);
        activity.findViewById(R.id.btn_submit).performClick();
        waitUntil(() -> shown(activity, WorkOrderNewFragment.class) && idle(activity));

        JsonObject posted = posted("workOrder", 0).getAsJsonObject("workOrder");
        assertEquals("SCHEDULED", posted.get("state").getAsString());
        assertEquals("2024-01-12", posted.get("beginDate").getAsString());
        assertEquals("2024-01-14", posted.get("endDate").getAsString());
        WorkOrder order = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(5L);
        assertEquals(WorkOrderState.SCHEDULED, order.getState());
        // After the backend took the POST, the stored order is not flagged for resending.
        assertEquals(false, order.getResend());
    }

    @Test
    public void anOrderListedTwiceIsShownOnceWhileTheSyncRuns() throws Exception {
        // A deep copy of order 5 appended to workOrders, so the feed names the same id twice.
        useData(data -> data.getAsJsonArray("workOrders").add(order(data, 5).deepCopy()));
        MechanicActivity activity = openMechanic();
        ListView list = activity.findViewById(R.id.list_workorders);
        final ListAdapter adapter = list.getAdapter();
        // A one-element array lets the anonymous observer update the count.
        final int[] most = new int[1];
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // Keeps the highest count at any change, so a moment when the duplicate showed as
                // a second row would leave 2.
                most[0] = Math.max(most[0], adapter.getCount());
            }
        });
        // Starts the refresh through the current fragment's options handler, passing null for the
        // item.
        activity.getCurrentFragment().onOptionsItemSelected(null);
        // Waits for idle and for at least one change, so most[0] holds a count seen during the
        // refresh.
        waitUntil(() -> idle(activity) && most[0] > 0);
        assertEquals(1, most[0]);
    }
}
