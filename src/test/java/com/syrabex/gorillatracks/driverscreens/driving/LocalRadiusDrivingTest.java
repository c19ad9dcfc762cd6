package com.syrabex.gorillatracks.driverscreens.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.app.fleetlocate.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.driverscreens.DriverJobTest;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DailyLogLocked;
import com.syrabex.gorillatracks.testing.ShadowFusedLocationProviderClient;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.IOException;

import backend.Backend;

/**
 * A local-radius driver: the dashboard offers On / Off duty and writes the location on the latest
 * entry (issue 5, job 8); the daily logs menu opens the locked screen instead of the list (issue 6, job 1).
 */
public class LocalRadiusDrivingTest extends DashboardTest {

    @Override
    protected Backend createBackend(int port) throws IOException {
        JsonObject data = JsonParser.parseString(Backend.defaultData()).getAsJsonObject();
        JsonObject cycleRule = data.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("cycleRule");
        cycleRule.addProperty("defaultCycleRule", "LOCAL_RADIUS");
        cycleRule.getAsJsonArray("assignedCycleRules").add("LOCAL_RADIUS");
        return new Backend(port, data.toString());
    }

    @Test
    public void localRadiusDriverGoesOnDuty() throws Exception {
        final DriverActivity activity = startDashboard();
        waitUntil(() -> activity.getCurrentFragment() instanceof LocalRadiusDriving);

        activity.findViewById(R.id.btn_state_on_duty).performClick();
        waitWithoutPlayServices(activity, () -> lastEntryOfToday().getDriverState() == DriverState.OnDuty);
        // no fix without Google Play services: the geocoded location written on the entry is empty
        assertEquals("", lastEntryOfToday().getLocation());
        assertTrue(activity.findViewById(R.id.btn_state_on_duty).isSelected());
        waitUntil(() -> text(activity, R.id.txt_left_main).matches("14:00|13:5\\d"));
    }

    @Test
    @Config(shadows = {ShadowFusedLocationProviderClient.class, DriverJobTest.ShadowGeocoderService.class})
    public void offlineTheLastKnownPlaceIsWrittenOnTheEntry() throws Exception {
        final DriverActivity activity = startDashboard();
        waitUntil(() -> activity.getCurrentFragment() instanceof LocalRadiusDriving);
        // the device stands at a GPS fix the geocoder knows, and has no network
        DriverJobTest.standOfflineAtKnownPlace(backend);

        assertTrue(activity.findViewById(R.id.btn_state_on_duty).isShown());
        activity.findViewById(R.id.btn_state_on_duty).performClick();
        waitUntil(() -> lastEntryOfToday().getDriverState() == DriverState.OnDuty);
        waitUntil(() -> true);
        assertEquals("Dallas, TX", lastEntryOfToday().getLocation());
    }

    @Test
    public void localRadiusDriverGetsTheLockedDailyLogs() throws Exception {
        final DriverActivity activity = startDashboard();
        activity.findViewById(R.id.menu_daily_logs).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof DailyLogLocked);
        assertNull(activity.findViewById(R.id.lst_dailylogs));
        // the menu item the tap disabled is selectable again
        assertTrue(activity.findViewById(R.id.menu_daily_logs).isEnabled());
    }
}
