/*
 * Tests the co-driver screens reached from Settings, with requests set up on the backend through
 * asUser calls before the app starts as one of two users. Each test prepares the server state (a
 * pending join or removal request for truck 10, or the co-driver already on it), starts the app as
 * the driver or the co-driver, opens the management fragment and works its rows. Outcomes are read
 * from the JSON bodies of the PUT requests the backend recorded and from the current user's
 * vehicle in RulesHolder.
 */
package com.syrabex.gorillatracks.driverscreens.codriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DriverScreenTest;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;

/** Issue 6, job 3: co-drivers from Settings: search and add one; answer a request, or reject it; remove one. */
public class CoDriversTest extends DriverScreenTest {

    /**
     * Opens Settings from the menu, taps the co-driver entry and waits until the management
     * fragment is current, so no row is read from the previous screen.
     */
    private void openManageCoDrivers() {
        menu(R.id.menu_settings);
        activity.findViewById(R.id.manage_co_drivers).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof ManageCoDriver);
    }

    /**
     * RecyclerView binds its rows during layout, so the holder is polled until the given adapter
     * position is bound; position 0 is the first listed request or co-driver.
     */
    private RecyclerView.ViewHolder row(int list, int position) {
        RecyclerView rows = activity.findViewById(list);
        waitUntil(() -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position);
    }

    /** The driver of truck 10 asks the co-driver to join it (PENDING) or to leave it (DELETE). */
    private void driverAsks(String status) throws Exception {
        // Sent to the backend as the driver account, outside the app, so the request is waiting
        // when the app starts; driverId 4 is the co-driver being asked, as the search test's
        // assertion on the app's own request shows.
        asUser("driver", "driver1", "PUT", "vehicle/assignCoDriver",
                "{\"driverId\":\"4\",\"coDriverStatus\":\"" + status + "\",\"vehicleIdPub\":\"10\"}");
    }

    /**
     * Puts the co-driver on truck 10 on the server: the driver's pending request, then the
     * co-driver's approval through the same endpoint the app uses in the approve test.
     */
    private void coDriverOnTruck10() throws Exception {
        driverAsks("PENDING");
        asUser("codriver", "codriver1", "PUT", "vehicle/coDriverApproval",
                "{\"driverId\":\"4\",\"coDriverStatus\":\"APPROVED\",\"vehicleIdPub\":\"10\"}");
    }

    @Test
    public void driverFindsACoDriverAndSendsTheRequest() throws Exception {
        startDriver("driver", "driver1");
        openManageCoDrivers();
        activity.findViewById(R.id.add_codriver).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof AddCodriverFragment);

        ((EditText) activity.findViewById(R.id.search_co_driver)).setText("Casey");
        // Typing into the search box starts the search; the first result row is polled for and
        // must name the co-driver.
        RecyclerView.ViewHolder found = row(R.id.co_driver_list, 0);
        assertEquals("Casey Codriver", ((TextView) found.itemView.findViewById(R.id.co_driver_name)).getText().toString());
        found.itemView.performClick();
        // The positive button of the confirm dialog sends the join request checked below.
        pressAlertButton(DialogInterface.BUTTON_POSITIVE);

        waitUntil(() -> !backend.received("PUT", "vehicle/assignCoDriver").isEmpty());
        JsonObject request = JsonParser.parseString(backend.received("PUT", "vehicle/assignCoDriver").get(0)).getAsJsonObject();
        assertEquals("4", request.get("driverId").getAsString());
        assertEquals("PENDING", request.get("coDriverStatus").getAsString());
        assertEquals("10", request.get("vehicleIdPub").getAsString());
        // The search endpoint must have been hit at least once; the count may be higher if typing
        // started more than one search.
        assertTrue(backend.received("GET", "user/search/{searchString}").size() > 0);
    }

    @Test
    public void coDriverApprovesTheRequestAndJoinsTheTruck() throws Exception {
        // The request exists before the co-driver logs in, so it is listed as the first row on
        // opening.
        driverAsks("PENDING");
        startDriver("codriver", "codriver1");
        openManageCoDrivers();

        RecyclerView.ViewHolder request = row(R.id.co_drivers_search_list, 0);
        assertTrue(((TextView) request.itemView.findViewById(R.id.co_driver_name)).getText().toString().startsWith("Dana Driver"));
        request.itemView.findViewById(R.id.btn_approve).performClick();

        waitUntil(() -> !backend.received("PUT", "vehicle/coDriverApproval").isEmpty());
        // The vehicle is set on the current user after the approval's answer, so it is waited for
        // before its id is read.
        waitUntil(() -> RulesHolder.getInstance().getCurrentUser().getVehicle() != null);
        assertEquals(10L, (long) RulesHolder.getInstance().getCurrentUser().getVehicle().getId());
        // the list comes back with the driver of the truck, who can now be removed
        waitUntil(() -> activity.getCurrentFragment() instanceof ManageCoDriver && ((RecyclerView) activity.findViewById(R.id.co_drivers_search_list)).getAdapter().getItemCount() == 1
                && "Dana Driver".equals(((TextView) row(R.id.co_drivers_search_list, 0).itemView.findViewById(R.id.co_driver_name)).getText().toString()));
    }

    /** A request for the truck the co-driver is already on: approving it keeps the truck in today's log. */
    @Test
    public void coDriverApprovesAgainAndTheLogKeepsTheTruck() throws Exception {
        // The co-driver is already on truck 10 and a second pending request for the same truck is
        // added, so approving repeats an assignment that already holds.
        coDriverOnTruck10();
        driverAsks("PENDING");
        startDriver("codriver", "codriver1");
        // Today's log names the truck before the approval, so the later checks show it was kept,
        // not set anew.
        assertEquals("Truck 10", log(day(0)).getVehicleName());
        openManageCoDrivers();

        View approve = row(R.id.co_drivers_search_list, 0).itemView.findViewById(R.id.btn_approve);
        assertTrue(approve.isShown());
        // The current fragment is kept so the wait below can tell when the list has been replaced
        // by a new instance.
        Object asked = activity.getCurrentFragment();
        approve.performClick();
        // the approval's answer is stored, then the list is opened anew
        waitUntil(() -> !backend.received("PUT", "vehicle/coDriverApproval").isEmpty() && activity.getCurrentFragment() != asked);
        // Approving a request for the truck already held must leave today's log on truck 10, by
        // name and by vehicle id.
        assertEquals("Truck 10", log(day(0)).getVehicleName());
        assertEquals(10L, (long) log(day(0)).getVehicle().getId());
    }

    @Test
    public void coDriverRejectsTheRequest() throws Exception {
        driverAsks("PENDING");
        startDriver("codriver", "codriver1");
        openManageCoDrivers();

        row(R.id.co_drivers_search_list, 0).itemView.findViewById(R.id.btn_reject).performClick();
        waitUntil(() -> !backend.received("PUT", "vehicle/coDriverReject").isEmpty());
        JsonObject answer = JsonParser.parseString(backend.received("PUT", "vehicle/coDriverReject").get(0)).getAsJsonObject();
        // The rejection names the truck the request was for and carries the DECLINED status.
        assertEquals("DECLINED", answer.get("coDriverStatus").getAsString());
        assertEquals("10", answer.get("vehicleIdPub").getAsString());
        // the list comes back without the request, and the co-driver stays off the truck
        waitUntil(() -> backend.received("GET", "vehicle/pendingCoDriverRequest").size() >= 2
                && ((RecyclerView) activity.findViewById(R.id.co_drivers_search_list)).getAdapter().getItemCount() == 0);
        // The co-driver had no vehicle before and rejecting leaves it with none.
        assertNull(RulesHolder.getInstance().getCurrentUser().getVehicle());
    }

    @Test
    public void driverAsksToRemoveTheCoDriver() throws Exception {
        coDriverOnTruck10();
        startDriver("driver", "driver1");
        openManageCoDrivers();

        // For a co-driver already on the truck, the driver's row reuses the reject button, titled
        // with the remove heading.
        TextView remove = row(R.id.co_drivers_search_list, 0).itemView.findViewById(R.id.btn_reject);
        assertEquals(activity.getString(R.string.remove_heading), remove.getText().toString());
        remove.performClick();
        // The positive button of the confirmation dialog sends the removal.
        pressAlertButton(DialogInterface.BUTTON_POSITIVE);

        // the first one is the request that took the co-driver on
        waitUntil(() -> backend.received("PUT", "vehicle/assignCoDriver").size() == 2);
        // Index 1 is the app's own request, a DELETE for the same co-driver and truck.
        JsonObject request = JsonParser.parseString(backend.received("PUT", "vehicle/assignCoDriver").get(1)).getAsJsonObject();
        assertEquals("4", request.get("driverId").getAsString());
        assertEquals("DELETE", request.get("coDriverStatus").getAsString());
        assertEquals("10", request.get("vehicleIdPub").getAsString());
    }

    @Test
    public void coDriverApprovesTheRemovalAndLeavesTheTruck() throws Exception {
        coDriverOnTruck10();
        driverAsks("DELETE");
        startDriver("codriver", "codriver1");
        // The co-driver starts on truck 10, and the listed row is now the driver's removal
        // request.
        assertEquals(10L, (long) RulesHolder.getInstance().getCurrentUser().getVehicle().getId());
        openManageCoDrivers();

        row(R.id.co_drivers_search_list, 0).itemView.findViewById(R.id.btn_approve).performClick();
        waitUntil(() -> !backend.received("PUT", "vehicle/deleteCoDriver").isEmpty());
        // Leaving the truck sends the co-driver to the vehicle confirmation screen with no
        // vehicle.
        waitUntil(() -> activity.getCurrentFragment() instanceof com.syrabex.gorillatracks.driverscreens.confirmcar.ConfirmCarFragment);
        assertNull(RulesHolder.getInstance().getCurrentUser().getVehicle());
    }

    @Test
    public void coDriverRejectsTheRemovalAndStays() throws Exception {
        coDriverOnTruck10();
        driverAsks("DELETE");
        startDriver("codriver", "codriver1");
        openManageCoDrivers();

        row(R.id.co_drivers_search_list, 0).itemView.findViewById(R.id.btn_reject).performClick();
        // Rejecting a removal uses its own endpoint, not the one for rejecting a join.
        waitUntil(() -> !backend.received("PUT", "vehicle/rejectDelete").isEmpty());
        assertEquals("DECLINED", JsonParser.parseString(backend.received("PUT", "vehicle/rejectDelete").get(0))
                .getAsJsonObject().get("coDriverStatus").getAsString());
        // Declining the removal keeps the co-driver on truck 10.
        assertEquals(10L, (long) RulesHolder.getInstance().getCurrentUser().getVehicle().getId());
    }
}
