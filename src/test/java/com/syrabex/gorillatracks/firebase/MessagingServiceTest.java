/*
 * Feeds Firebase messages straight into MessagingService, built by Robolectric, and checks what
 * the driver's app does with them. Each push type must become a MessageEvent on EventBus, a push
 * that arrives while DriverActivity is stopped must be acted on only after it starts again, and a
 * new token must be kept in RulesHolder and reported by POST to activity/sync. push builds a fresh
 * service for each message, with the type under MessagingService.KEY.
 */
package com.syrabex.gorillatracks.firebase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrabex.gorillatracks.driverscreens.driving.DashboardTest;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Firebase's messages as the app's messaging service receives them while the driver is signed
 * in; the system has taken the login screen beneath the driver's away.
 */
public class MessagingServiceTest extends DashboardTest {

    @Test
    public void eachPushTypeBecomesTheAppsEventAndTheDriverScreenHandlesIt() {
        startDashboard();
        // The login activity is destroyed so that only DriverActivity is left to react to the
        // pushes.
        login.pause().stop().destroy();
        Events events = new Events();
        EventBus.getDefault().register(events);

        for (String type : new String[]{"2000", "2001", "2002", "2003", "3000"}) {
            push(type);
        }

        // The five types map in order: 2000 to 3, 2001 to 6, 2002 to 5, 2003 to 4 and 3000 to 7.
        assertEquals(Arrays.asList(3, 6, 5, 4, 7), events.pushed);
        // the co-driver request: DriverActivity asks which requests wait for the driver
        waitUntil(() -> !backend.received("GET", "vehicle/pendingCoDriverRequest").isEmpty());
    }

    @Test
    public void aPushWhileTheAppIsInTheBackgroundIsHandledWhenItComesBack() {
        startDashboard();
        login.pause().stop().destroy();
        // DriverActivity is paused and stopped but not destroyed, so it can come back below.
        driver.pause().stop();
        // The count before the push; the fetch must not grow while the activity is stopped.
        int fetched = backend.received("GET", "reassignedLogs").size();
        push("2003"); // logs reassigned to the driver
        waitUntil(() -> true);
        assertEquals(fetched, backend.received("GET", "reassignedLogs").size());

        driver.start().resume();

        // The reassigned logs are fetched only once the activity has started and resumed again.
        waitUntil(() -> backend.received("GET", "reassignedLogs").size() > fetched);
    }

    @Test
    public void aNewTokenIsKeptAndReported() {
        startDashboard();
        // The new report will be the body at this index, as earlier bodies stay in the received
        // list.
        int reported = backend.received("POST", "activity/sync").size();

        Robolectric.buildService(MessagingService.class).create().get().onNewToken("push-token-1");

        assertEquals("push-token-1", RulesHolder.getInstance().getPushNotificationId());
        waitUntil(() -> backend.received("POST", "activity/sync").size() > reported);
        JsonObject info = JsonParser.parseString(backend.received("POST", "activity/sync").get(reported)).getAsJsonObject();
        assertEquals("push-token-1", info.get("pushToken").getAsString());
        assertEquals("PUSH_NOTIFICATION_UPDATE", info.get("activityType").getAsString());
    }

    private static void push(String type) {
        // A new service instance is built and created for each message.
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("fleet@fcm.googleapis.com").addData(MessagingService.KEY, type).build());
    }

    /** The app's events; 8 is the pending-logs alert the screen raises in turn. */
    public static class Events {
        final List<Integer> pushed = new ArrayList<>();

        @Subscribe
        public void on(MessageEvent event) {
            // The pending-logs alert is raised by the screen in turn, so it is left out to keep
            // only events made from the pushes.
            if (event.getType() != MessageEvent.ACTION_PENDING_LOGS_ALERT) {
                pushed.add(event.getType());
            }
        }
    }
}
