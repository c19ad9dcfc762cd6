/*
 * Starts the dashboard, sets the rules holder's state to Driving, and polls the alarm shadow until
 * the app schedules its drive-time alarm. It then fires that alarm through Robolectric and checks
 * three things: the notification the app posts, its channel and text, and the DRIVING_ALARM alert
 * that appears in the rules holder's info.
 */
package com.syrabex.gorillatracks.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.driverscreens.driving.DashboardTest;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;

/** The drive-time alarm the dashboard arms while the driver drives, fired by the system. */
public class DrivingAlarmTest extends DashboardTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void theDrivingAlarmNotifiesAnHourBeforeTheDriveTimeEnds() throws Exception {
        startDashboard();
        RulesHolder.getInstance().setCurrentState(DriverState.Driving);
        ShadowAlarmManager alarms = Shadows.shadowOf(mApp.getSystemService(android.app.AlarmManager.class));
        // The alarm is found by its request code, so the test polls until one with that code is
        // scheduled.
        waitUntil(() -> alarm(alarms) != null);

        // 11 h of driving left less the hour's warning
        ShadowAlarmManager.ScheduledAlarm alarm = alarm(alarms);
        // The gap from now to the trigger is rounded to whole minutes, which absorbs the time
        // spent between scheduling and this check.
        assertEquals(600, Math.round((alarm.getTriggerAtMs() - System.currentTimeMillis()) / 60000.0));
        alarms.fireAlarm(alarm);
        // One idle pass of the main looper lets the fired PendingIntent be handled before the
        // notification is looked up.
        waitUntil(() -> true);

        NotificationManager notifications = mApp.getSystemService(NotificationManager.class);
        Notification shown = Shadows.shadowOf(notifications).getNotification(10);
        assertNotNull(shown);
        assertEquals("Shift.General", shown.getChannelId());
        assertEquals("Your driving time ends in one hour", Shadows.shadowOf(shown).getContentText().toString());
        assertNotNull(RulesHolder.getInstance().getAllInfo().getAlerts().get(ViolationType.DRIVING_ALARM));
    }

    /**
     * Returns the scheduled alarm whose PendingIntent carries the driving request code, ignoring
     * any other alarms the dashboard sets, or null while there is none.
     */
    private static ShadowAlarmManager.ScheduledAlarm alarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (Shadows.shadowOf(alarm.operation).getRequestCode() == AlarmManager.DRIVING_ALARM_REQUEST_CODE) {
                return alarm;
            }
        }
        return null;
    }
}
