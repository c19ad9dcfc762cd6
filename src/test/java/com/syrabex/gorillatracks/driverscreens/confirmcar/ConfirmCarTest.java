/*
 * Tests the vehicle confirmation screen met at start: searching and assigning a vehicle, declining
 * the offered one, cancelling a decline, going on without a vehicle and a failed decline. Each
 * test starts as a backend user, works the screen by button IDs and dialog buttons, then checks
 * the backend's recorded calls and the current user's vehicle. The nested class runs against
 * backend data with the vehicle type entry removed.
 */
package com.syrabex.gorillatracks.driverscreens.confirmcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.driverscreens.DriverFlowTest;
import com.syrabex.gorillatracks.driverscreens.setuprules.SetupRulesFragment;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;

import backend.Backend;

/** Issue 5 job 2: the vehicle screen of the start chain. */
public class ConfirmCarTest extends DriverFlowTest {

    @Test
    public void driverWithoutVehicleSearchesAndAssignsOne() throws Exception {
        startDriver("codriver", "codriver1");
        ListView list = search("truck");
        // trucks 10 and 11 are assigned to other drivers, 13 is a pickup
        assertEquals(1, list.getAdapter().getCount());
        // Picking the one remaining row assigns truck 12 and moves on to the rules setup.
        list.getChildAt(0).performClick();
        waitFor(SetupRulesFragment.class);
        assertEquals(1, backend.received("PUT", "vehicle/assign/12").size());
        assertEquals(12L, (long) currentUser().getVehicle().getId());
    }

    @Test
    public void declinedVehicleLeavesTheDriverSearching() throws Exception {
        startDriver("driver", "driver1");
        click(R.id.btn_decline);
        // button1, the dialog's positive button, confirms the decline.
        press(android.R.id.button1);
        // The decline triggers a second daily log fetch before the screen is shown again.
        waitUntil(() -> backend.received("GET", "dailyLog").size() == 2);
        waitFor(ConfirmCarFragment.class);
        assertEquals(1, backend.received("POST", "declineVehicle").size());
        // After the decline the search box is visible again and the user has no vehicle.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_search_vehicle).getVisibility());
        assertNull(currentUser().getVehicle());
    }

    /** A decline cancelled in its dialog keeps the tracking and its odometer. */
    @Test
    public void cancelledDeclineKeepsTracking() throws Exception {
        startDriver("driver", "driver1");
        // An odometer is stored first so the test can see a cancelled decline leaves it; 1234.5
        // must read back exactly, with a delta of 0.
        new PreferencesHelper(activity).setLastOdometerFromCoordinates(1234.5);
        assertTrue(activity.findViewById(R.id.btn_decline).isShown());
        click(R.id.btn_decline);
        assertTrue(dialog().findViewById(android.R.id.button2).isShown());
        // button2 is the dialog's negative button, which cancels the decline.
        press(android.R.id.button2);
        assertEquals(1234.5, new PreferencesHelper(activity).getLastOdometerFromCoordinates(), 0);
        assertEquals(0, backend.received("POST", "declineVehicle").size());
        assertTrue(activity.getCurrentFragment() instanceof ConfirmCarFragment);
    }

    @Test
    public void withoutVehicleTheDummyVehicleIsAssigned() throws Exception {
        startDriver("driver", "driver1");
        // Going on without a vehicle declines the offered one, then assigns vehicle 99, sets the
        // NON_VEHICLE state and hides the device scan button.
        click(R.id.btn_continue_without_vehicle);
        waitFor(SetupRulesFragment.class);
        assertEquals(1, backend.received("POST", "declineVehicle").size());
        assertEquals(1, backend.received("PUT", "vehicle/assign/99").size());
        assertEquals(VehicleState.NON_VEHICLE, RulesHolder.getInstance().getVehicleState());
        assertEquals(99L, (long) currentUser().getVehicle().getId());
        assertEquals(View.GONE, activity.findViewById(R.id.scanDevice).getVisibility());
    }

    /** DeclineVehicleTask: a decline the server does not take is reported, and the app goes on. */
    @Test
    public void failedDeclineIsReported() {
        startDriver("driver", "driver1");
        // Stopping the backend makes the decline fail; the app must show the no-server toast, hide
        // the progress view and stay on this screen without a crash.
        backend.stop();
        click(R.id.btn_continue_without_vehicle);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.activity_driving_error_dialog_no_server_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, progress().getVisibility());
        assertTrue(activity.getCurrentFragment() instanceof ConfirmCarFragment);
        assertEquals("[]", crashes.toString());
    }

    /** FoundVehiclesAdapter: a vehicle the server sends without a type is listed too. */
    public static class VehicleWithoutType extends DriverFlowTest {
        @Override
        protected Backend createBackend(int port) throws IOException {
            // The backend is built from data where the STRAIGHT_TRUCK type entry is replaced by an
            // empty string, so that vehicle arrives without a type.
            return new Backend(port, data("\"type\": \"STRAIGHT_TRUCK\", ", ""));
        }

        @Test
        public void isListed() {
            startDriver("codriver", "codriver1");
            // The searched truck still appears, read from the unit id field of the first row.
            assertEquals("Truck 12", text(search("Truck 12").getChildAt(0), R.id.txt_unit_id));
        }
    }
}
