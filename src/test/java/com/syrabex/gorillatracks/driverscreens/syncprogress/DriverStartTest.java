/*
 * Tests the driver's start chain against the test backend: the first sign-in fetches today's daily
 * log and the incomplete logs once each and stores the user's vehicle, today's log then carries
 * the vehicle and trailer names, and a restart opens DrivingFragment without fetching the daily
 * log again. A second test saves shipping info and expects it, trimmed, in today's log.
 */
package com.syrabex.gorillatracks.driverscreens.syncprogress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatracks.driverscreens.DriverFlowTest;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;

/** Issue 5 jobs 1 and 6: the driver's start chain, and the shipping info it asks for. */
public class DriverStartTest extends DriverFlowTest {

    @Test
    public void startChainLeadsToTheDashboardAndALaterStartGoesStraightThere() throws Exception {
        startDriver("driver", "driver1");
        assertEquals(1, backend.received("GET", "dailyLog").size());
        assertEquals(1, backend.received("GET", "incompleteDailyLogs").size());
        // Looks the vehicle up in the local database by the current user's vehicle id.
        assertEquals("Truck 10", DatabaseProvider.getInstance().getVehicleDao()
                .queryForId(currentUser().getVehicle().getId()).getName());

        toDashboard();
        DailyLog today = RulesHolder.getInstance().getDailyLogForToday();
        assertEquals("Truck 10", today.getVehicleName());
        assertEquals("Trailer 20", today.getTrailerName());

        assertTrue(restart().getCurrentFragment() instanceof DrivingFragment);
        // Still one fetch after the restart, so the later start uses the log already stored.
        assertEquals(1, backend.received("GET", "dailyLog").size());
    }

    @Test
    public void shippingInfoLandsInTodaysLog() throws Exception {
        startDriver("driver", "driver1");
        toShippingInfo();
        ((EditText) activity.findViewById(R.id.edit_shipping_info)).setText("  BOL 4711  ");
        click(R.id.btn_save);
        waitFor(DrivingFragment.class);
        assertEquals("BOL 4711", RulesHolder.getInstance().getDailyLogForToday().getShippingDocs());
    }
}
