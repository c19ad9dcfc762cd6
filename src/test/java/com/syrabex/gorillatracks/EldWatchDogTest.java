package com.syrabex.gorillatracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.syrabex.gorillatracks.driverscreens.driving.DashboardTest;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Collections;

/**
 * The watchdog the dashboard starts when the driver uses an ELD: ELD data that show the truck
 * moving bring the driver's screen back in front of another app.
 */
public class EldWatchDogTest extends DashboardTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void aMovingTruckBringsTheDriversScreenToTheFront() {
        startDashboard();
        driver.pause().stop().destroy();
        new PreferencesHelper(mApp).setUseEld(true); // as Setup rules saves it with an ELD paired
        driver = Robolectric.buildActivity(DriverActivity.class, driverIntent).setup(); // starts the watchdog
        waitUntil(() -> true);
        onTop("com.example.maps", "com.example.maps.MapActivity");
        Shadows.shadowOf(mApp).clearNextStartedActivities();

        eldData(0);
        assertNull(Shadows.shadowOf(mApp).getNextStartedActivity());
        eldData(30);

        Intent started = Shadows.shadowOf(mApp).getNextStartedActivity();
        assertEquals(new ComponentName(mApp, DriverActivity.class), started.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void onTop(String app, String activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, activity);
        Shadows.shadowOf(mApp.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /** The ELD data broadcast as EldService sends it. */
    private void eldData(double mph) {
        mApp.sendBroadcast(new Intent("com.app.fleetlocate.services.eld.ACTION_NEW_DATA").setPackage(mApp.getPackageName())
                .putExtra("com.app.fleetlocate.services.eld.KEY_SPEED", mph)
                .putExtra("com.app.fleetlocate.services.eld.KEY_ODOMETER", 120500.0)
                .putExtra("com.app.fleetlocate.services.eld.KEY_ENGINE_HOURS", 5000.0));
        waitUntil(() -> true);
    }
}
