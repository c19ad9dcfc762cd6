/*
 * Checks that events still reach DriverActivity once it runs without the login screen beneath it.
 * A push handed to MessagingService must lead to a fresh GET of subscriptions, and a new
 * DriverActivity built from the saved intent must lead to a fresh GET of reassigned logs. Each
 * test counts the backend's requests before the trigger and waits for that count to grow, so
 * requests made while the dashboard started never satisfy the wait.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import com.google.firebase.messaging.RemoteMessage;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.firebase.MessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's events reach the driver's screen when it runs alone, e.g. after the system took the
 * login screen beneath it away.
 */
public class DriverEventsTest extends DashboardTest {

    @Test
    public void subscriptionPushRefreshesSubscriptions() {
        startDashboard();
        // Destroying the login activity leaves the driver's screen running alone.
        login.pause().stop().destroy();
        // Counted only after startup, so only the push can raise the count.
        int before = backend.received("GET", "subscriptions").size();
        Robolectric.buildService(MessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("fleet@gcm.example").addData("notificationType", "2000").build());
        waitUntil(() -> backend.received("GET", "subscriptions").size() > before);
    }

    @Test
    public void startOfTheDriversScreenFetchesReassignedLogs() {
        startDashboard();
        login.pause().stop().destroy();
        // The dashboard goes too, so the next build is a fresh start from the intent alone.
        driver.pause().stop().destroy();
        int before = backend.received("GET", "reassignedLogs").size();
        Robolectric.buildActivity(DriverActivity.class, driverIntent).setup();
        waitUntil(() -> backend.received("GET", "reassignedLogs").size() > before);
    }
}
