package com.syrabex.gorillatracks.driverscreens.dailylogs;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.app.fleetlocate.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.driverscreens.driving.DashboardTest;

import org.junit.Test;

import java.io.IOException;

import backend.Backend;

/** Issue 6, job 1, local radius: the daily logs menu opens the locked screen instead of the list. */
public class DailyLogLockedTest extends DashboardTest {

    @Override
    protected Backend createBackend(int port) throws IOException {
        JsonObject data = JsonParser.parseString(Backend.defaultData()).getAsJsonObject();
        JsonObject cycleRule = data.getAsJsonArray("users").get(0).getAsJsonObject().getAsJsonObject("cycleRule");
        cycleRule.addProperty("defaultCycleRule", "LOCAL_RADIUS");
        cycleRule.getAsJsonArray("assignedCycleRules").add("LOCAL_RADIUS");
        return new Backend(port, data.toString());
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
