/*
 * Checks that activity results handed to ActivityRecognizedService update its static in-vehicle
 * and still flags, and that a stop after driving is broadcast. Each result is packed into a start
 * intent, and Robolectric builds, creates and starts the service. The test polls until the service
 * stops itself, then destroys it and drains the main looper so that queued broadcasts reach
 * receivers before the next delivery.
 */
package com.syrabex.gorillatracks.services.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity recognition results Play services delivers to the PendingIntent DriverActivity
 * registers: each starts ActivityRecognizedService, which stops itself once it has handled it.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityRecognizedServiceTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void aVehicleComingToAStopIsBroadcast() throws Exception {
        // Receivers run on the main looper, which deliver drains after each result, so this list
        // is filled before the assertions read it.
        final List<Intent> still = new ArrayList<>();
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                still.add(intent);
            }
        }, new IntentFilter(ActivityRecognizedService.ACTION_VEHICLE_STILL));

        // Order matters here: a vehicle result followed by a still result is the sequence expected
        // to yield exactly one broadcast.
        deliver(DetectedActivity.IN_VEHICLE);
        assertTrue(ActivityRecognizedService.isDeviceInVehicle());
        deliver(DetectedActivity.STILL);

        assertEquals(1, still.size());
        assertTrue(ActivityRecognizedService.isDeviceIsStill());
    }

    private void deliver(int activity) throws InterruptedException {
        // The result is carried under the extra key Play services uses for activity results, so
        // the service extracts it as it would a real delivery. Its confidence is 90 out of 100.
        Intent result = new Intent(mApp, ActivityRecognizedService.class).putExtra(
                "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", new ActivityRecognitionResult(
                        new DetectedActivity(activity, 90), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        ServiceController<ActivityRecognizedService> service =
                Robolectric.buildService(ActivityRecognizedService.class, result).create().startCommand(0, 1);
        // Polls at most 500 times 10 ms, about five seconds. If the service has not stopped itself
        // by then, the assertion after the loop fails.
        for (int i = 0; i < 500 && !Shadows.shadowOf(service.get()).isStoppedBySelf(); i++) {
            Thread.sleep(10); // handled on the service's own thread
        }
        assertTrue(Shadows.shadowOf(service.get()).isStoppedBySelf());
        service.destroy(); // the system ends a service that stopped itself
        // Runs the main looper's pending work, including any broadcast the service sent, so the
        // receiver sees it before the caller asserts.
        ShadowLooper.idleMainLooper();
    }
}
