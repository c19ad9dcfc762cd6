/*
 * Tests the change screen opened from the driver's menu, for the vehicle and for the trailer.
 * Declining the vehicle is refused in the sleeper berth and otherwise posts the incomplete logs,
 * tells the backend and returns to the vehicle search. Trailer removal and reassignment are
 * checked on the backend's recorded calls, the trailer table and today's log, and a failing
 * backend is made by stopping it.
 */
package com.syrabex.gorillatracks.driverscreens.confirmcar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.Trailer;
import com.syrabex.gorillatracks.driverscreens.DriverFlowTest;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Issue 5 job 3: change vehicle and trailer from the driver's menu. */
public class ChangeVehicleTest extends DriverFlowTest {

    @Test
    public void declineIsRefusedInTheSleeperBerth() {
        startAtDashboard();
        // The state is set directly in RulesHolder after start, so the decline meets a driver in
        // the sleeper berth.
        RulesHolder.getInstance().setCurrentState(DriverState.SleepingBerth);
        menu(R.id.menu_change_vehicle);
        waitFor(ChangeVehicleFragment.class);
        click(R.id.btn_decline);
        // The refusal is shown as the message of a dialog, read from its decor view.
        assertEquals(activity.getString(R.string.info_change_vehicle_while_sleeping), text(dialog().getWindow().getDecorView(), android.R.id.message));
        // OK is handled just as the update that the dashboard's resume scheduled 2 s later falls due
        dialog().findViewById(android.R.id.button1).performClick();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        waitFor(DrivingFragment.class);
        // The refused decline never reached the backend.
        assertEquals(0, backend.received("POST", "declineVehicle").size());
    }

    @Test
    public void declineUploadsTheLogsFirstAndStartsOver() throws Exception {
        startAtDashboard();
        menu(R.id.menu_change_vehicle);
        waitFor(ChangeVehicleFragment.class);
        click(R.id.btn_decline);
        press(android.R.id.button1);
        // The decline triggers a second daily log fetch; by then the incomplete logs were posted
        // with a day field.
        waitUntil(() -> backend.received("GET", "dailyLog").size() == 2);
        waitFor(ConfirmCarFragment.class);
        assertTrue(backend.received("POST", "incompleteDailyLogs").get(0).contains("\"day\""));
        assertEquals(1, backend.received("POST", "declineVehicle").size());
        // The stored ELD device address is cleared along with the vehicle.
        assertNull(EldService.getDeviceAddress(activity));
        assertNull(currentUser().getVehicle());
    }

    @Test
    public void removedTrailerIsReplacedByASearchedOne() throws Exception {
        startAtDashboard();
        menu(R.id.menu_change_trailer);
        waitFor(ChangeVehicleFragment.class);
        click(R.id.btn_remove_trailer);
        waitFor(ConfirmCarFragment.class);
        // Trailer 20 is removed on the server and from the vehicle's trailers in use, and the
        // screen moves to the search.
        assertEquals(1, backend.received("PUT", "trailer/remove/20").size());
        assertEquals(0, RulesHolder.getInstance().getCurrentUser().getVehicle().getTrailersInUse().size());

        // The first hit for flat is trailer 22; choosing it assigns it on the server, marks it in
        // use in the local table and names it on today's log.
        search("flat").getChildAt(0).performClick();
        waitFor(ChangeVehicleFragment.class);
        assertEquals(1, backend.received("PUT", "trailer/assign/22").size());
        assertEquals("Flatbed 22", text(activity.findViewById(R.id.lyt_trailers), R.id.txt_car_id));
        Trailer trailer = DatabaseProvider.getInstance().getTrailerDao().queryForId(22L);
        assertEquals(1, (int) trailer.getInUse());
        assertEquals("Flatbed 22", RulesHolder.getInstance().getDailyLogForToday().getTrailerName());
    }

    /** RemoveTrailerTask: a removal the server does not take leads back instead of hanging in progress. */
    @Test
    public void failedRemovalLeadsBack() {
        startAtDashboard();
        menu(R.id.menu_change_trailer);
        waitFor(ChangeVehicleFragment.class);
        // With the backend stopped the removal fails; the app must return to driving and record no
        // crash.
        backend.stop();
        click(R.id.btn_remove_trailer);
        waitFor(DrivingFragment.class);
        assertEquals("[]", crashes.toString());
    }
}
