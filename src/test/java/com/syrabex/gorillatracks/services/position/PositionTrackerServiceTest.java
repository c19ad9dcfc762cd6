package com.syrabex.gorillatracks.services.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.Position;
import com.syrabex.gorillatracks.driverscreens.driving.DashboardTest;
import com.syrabex.gorillatracks.helpers.DrivingDialogHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.location.EldLocationUpdateManager;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * GPS tracking as DriverActivity binds PositionTrackerService with its start command once the
 * driver is on duty. The fixes come the way the ELD's GPS hands them to the tracker (the phone's
 * fused provider needs Play services); the tracker's one-a-minute clock is Robolectric's.
 */
@Config(instrumentedPackages = "com.syrabex.gorillatracks.services.position")
public class PositionTrackerServiceTest extends DashboardTest {
    private final Application mApp = RuntimeEnvironment.getApplication();
    private ServiceController<PositionTrackerService> mService;

    @After
    public void stopTracking() {
        if (mService != null) {
            mService.destroy();
        }
    }

    @Test
    public void fixesAreStoredAtMostOnceAMinuteWithStateAndDistance() throws Exception {
        startTracking();
        final List<PositionTrackerHelper.Position> broadcast = new ArrayList<>();
        PositionTrackerHelper.registerPositionReceiver(mApp, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast.add(PositionTrackerHelper.getPosition(intent));
            }
        });

        fixAfterAMinute(32.7800, -96.8000);
        EldLocationUpdateManager.getInstance().onLocation(32.7900, -96.8000, ""); // the same minute
        fixAfterAMinute(32.7945, -96.8000); // a mile north
        waitUntil(() -> true);

        List<Position> rows = positions();
        assertEquals(2, rows.size());
        Position last = rows.get(1);
        assertEquals(32.7800, last.getOldLatitude(), 1e-9);
        assertEquals(32.7945, last.getNewLatitude(), 1e-9);
        assertEquals(1.0, last.getDistance(), 0.01);
        assertEquals("TX", last.getState());
        assertEquals(DriverState.OnDuty, last.getDriverState());
        assertEquals(Long.valueOf(1), last.getDriver().getId());
        assertEquals(false, last.getSend());
        assertEquals(2, broadcast.size());
        assertEquals(32.7945, broadcast.get(1).getLatitude(), 1e-9);

        // the state is the one whose outline holds the fix, not the last one kept
        fixAfterAMinute(35.47, -97.52); // Oklahoma City
        fixAfterAMinute(33.75, -96.54); // Denison, TX, a few km south of the Red River
        fixAfterAMinute(38.627, -90.199); // downtown St. Louis, MO, by the Mississippi
        waitUntil(() -> true);
        assertEquals("OK", positions().get(2).getState());
        assertEquals("TX", positions().get(3).getState());
        assertEquals("MO", positions().get(4).getState());
    }

    @Test
    public void thePastHoursDistanceAddsUpTheFixes() throws Exception {
        // the engine-synchronization check compares it with the odometer's
        PositionTrackerService.sDistancesForPastHour.clear();
        startTracking();
        fixAfterAMinute(32.7800, -96.8000);
        fixAfterAMinute(32.7945, -96.8000);
        assertEquals(1609, PositionTrackerService.getDistanceForPastHour(), 5);
    }

    @Test
    public void storedFixesAreUploadedAndMarkedSent() throws Exception {
        startTracking();
        fixAfterAMinute(32.7800, -96.8000);
        fixAfterAMinute(32.7945, -96.8000);

        // ConfirmCarFragment and the dashboard ask for a send as soon as a connection is
        // possible; a send under way (the dashboard's) makes it return, so it is asked again
        JsonObject body = null;
        for (int i = 2; body == null && i < 30; i++) {
            Shadows.shadowOf(mApp).clearStartedServices();
            PositionTrackerHelper.notifyConnectionPossible(mApp);
            mService.withIntent(Shadows.shadowOf(mApp).getNextStartedService()).startCommand(0, i);
            Thread.sleep(300);
            waitUntil(() -> true);
            for (String posted : backend.received("POST", "coordinates")) {
                JsonObject sent = JsonParser.parseString(posted).getAsJsonObject();
                body = sent.getAsJsonArray("coordinates").size() == 2 ? sent : body;
            }
        }

        assertNotNull("the two fixes posted", body);
        JsonObject fix = body.getAsJsonArray("coordinates").get(1).getAsJsonObject();
        assertEquals(32.7945, fix.getAsJsonArray("locNew").get(1).getAsDouble(), 1e-9);
        assertEquals("TX", fix.get("usState").getAsString());
        assertEquals(1, body.getAsJsonObject("driverStatus").get("driverId").getAsLong());
        waitUntil(() -> DatabaseProvider.getInstance().getPositionDao().queryForEq("send", true).size() == 2);
    }

    @Test
    public void aDutyChangeStoresAMarkerAtTheLastFix() throws Exception {
        startTracking();
        fixAfterAMinute(32.7800, -96.8000);

        // the vehicle stopped after a drive: the driver is put on duty (DrivingDialogHelper)
        DrivingDialogHelper.goOnDuty(mApp, "Dallas, TX");

        List<Position> rows = positions();
        assertEquals(2, rows.size());
        assertEquals(32.7800, rows.get(1).getNewLatitude(), 1e-9);
        assertEquals(0, rows.get(1).getDistance(), 0);
        assertEquals(DriverState.OnDuty, rows.get(1).getDriverState());
    }

    /**
     * The driver goes on duty on the dashboard, and DriverActivity binds the tracker with its
     * start command; the test plays the system's part of the bind.
     */
    private void startTracking() {
        startDashboard();
        RulesHolder rules = RulesHolder.getInstance();
        Intent bind = new Intent(mApp, PositionTrackerService.class)
                .setAction(PositionTrackerService.COMMAND_START_TRACKING)
                .putExtra(PositionTrackerService.EXTRA_USER_ID, rules.getCurrentUser().getId())
                .putExtra(PositionTrackerService.EXTRA_VEHICLE_ID, rules.getCurrentUser().getVehicle().getId())
                .putExtra(PositionTrackerService.EXTRA_STATE, DriverState.OnDuty.ordinal());
        mService = Robolectric.buildService(PositionTrackerService.class, bind).create();
        Shadows.shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName(mApp, PositionTrackerService.class), mService.get().onBind(bind));
        int bound = Shadows.shadowOf(mApp).getBoundServiceConnections().size();
        rules.setCurrentState(DriverState.OnDuty);
        waitUntil(() -> Shadows.shadowOf(mApp).getBoundServiceConnections().size() > bound);
    }

    private static void fixAfterAMinute(double lat, double lon) throws InterruptedException {
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        Thread.sleep(2); // the past hour's fixes are kept by the wall clock's millisecond
        EldLocationUpdateManager.getInstance().onLocation(lat, lon, "");
    }

    private static List<Position> positions() throws Exception {
        return DatabaseProvider.getInstance().getPositionDao().queryForAll();
    }
}
