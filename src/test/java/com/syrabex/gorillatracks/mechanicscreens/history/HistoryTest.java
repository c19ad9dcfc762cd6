/*
 * Checks the mechanic's history of closed orders. A second closed order is built from order 7 with
 * another day, so the history list shows two day groups. Picking that day's date leaves one group,
 * and clearing the date brings both back. Opening the first row then shows order 7's details with
 * its parts and cost.
 */
package com.syrabex.gorillatracks.mechanicscreens.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.google.gson.JsonObject;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatrack.model.database.WorkOrderState;
import com.syrabex.gorillatracks.MechanicActivity;
import com.syrabex.gorillatracks.mechanicscreens.MechanicTest;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import org.junit.Test;

/** Job 9: the closed orders from GET workOrder/CLOSED, grouped by day with a date filter, and their read-only details. */
public class HistoryTest extends MechanicTest {

    @Test
    public void closedOrdersAreGroupedFilteredAndShown() throws Exception {
        // The edit is applied to the backend data before the app syncs. Order 7 is copied so that
        // order 9 carries all of its fields, including the state the next assertion checks, and
        // differs only in id and day.
        useData(data -> {
            // deepCopy is needed because the copy is edited and then added: editing order 7 itself
            // would change its id and day instead of adding an order.
            JsonObject other = order(data, 7).deepCopy();
            other.addProperty("id", 9);
            other.addProperty("beginDate", "2023-12-10");
            data.getAsJsonArray("workOrders").add(other);
        });
        MechanicActivity activity = openMechanic();
        ExpandableListView list = menu(activity, R.id.menu_history, HistoryFragment.class).getView().findViewById(R.id.list_orders);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(WorkOrderState.CLOSED, DatabaseProvider.getInstance().getWorkOrderDao().queryForId(9L).getState());
        // Two groups means order 7's day differs from 2023-12-10.
        assertEquals(2, adapter.getGroupCount());

        // The month is counted from zero: 11 is December, matching order 9's beginDate of
        // 2023-12-10.
        pickDate(activity, R.id.txt_date, 2023, 11, 10);
        assertEquals(1, adapter.getGroupCount());
        // Child (0, 0) of the one group left is order 9, the only order on that day.
        assertEquals(9L, (long) ((WorkOrder) adapter.getChild(0, 0)).getId());
        activity.findViewById(R.id.btn_clear).performClick();
        assertEquals(2, adapter.getGroupCount());

        // getChildView with a null convertView builds a new row, and its click opens the details.
        // After clearing, group 0 holds order 7, as the header below shows.
        adapter.getChildView(0, 0, true, null, list).performClick();
        waitUntil(() -> shown(activity, HistoryDetailsFragment.class));
        assertEquals("WORK ORDER #7", text(activity, R.id.txt_workorder_id));
        assertTrue(activity.findViewById(R.id.lyt_add_parts).isShown());
        assertEquals("Wiper blade", text(activity, R.id.part_names));
        assertEquals("19.98", text(activity, R.id.edit_cost));
        // the text areas are read-only until their own area is tapped
        assertFalse(activity.findViewById(R.id.edit_concern).isFocusable());
        activity.findViewById(R.id.concernScrollView).performClick();
        activity.findViewById(R.id.correctionScrollView).performClick();
        assertTrue(activity.findViewById(R.id.edit_concern).isFocusable());
        assertTrue(activity.findViewById(R.id.edit_correction).isFocusable());
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
     * is not on screen.
     */
    private static String text(MechanicActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
