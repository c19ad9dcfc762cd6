/*
 * Runs the hours-of-service rules through AlertsService on top of the driving-dashboard fixture,
 * against a local backend whose company time zone makes it 14:00 now. One test writes today's log
 * with 59 minutes of driving and builds the service from the start intent the dashboard issued. It
 * then waits for the service's first timed run to broadcast the result, post the alerts and store
 * one intermediate log record. The other test gives today's driving entry a distance of 60, calls
 * RulesHolder.getAllInfo directly, and checks the check-load reminder broadcast and the alert time
 * posted to the backend.
 */
package com.syrabex.gorillatracks.services.rules;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DailyLogValueType;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.driverscreens.driving.DashboardTest;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.testing.ShadowFusedLocationProviderClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.Backend;

/**
 * The rules run by AlertsService as the driving dashboard starts it, a minute after the start on
 * the service's own timer. The company's time zone is one where it is 14:00, so that the driving
 * of the last hour lies within today.
 */
@Config(shadows = ShadowFusedLocationProviderClient.class)
public class AlertsServiceTest extends DashboardTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Builds the fixture's backend from its default data, with every company zone field replaced
     * by a fixed GMT offset.
     */
    @Override
    protected Backend createBackend(int port) throws IOException {
        // Minutes since midnight UTC, from 0 to 1439.
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // The offset in minutes that makes local time 14:00, folded into the range -720 to 719. At
        // 10:00 UTC (600): (840 − 600 + 2160) % 1440 − 720 = 240, which is GMT+04:00. At 23:00 UTC
        // (1380): 180 − 720 = −540, which is GMT−09:00.
        int offset = (int) ((14 * 60 - utcMinute + 1440 + 720) % 1440) - 720;
        // A custom GMT±hh:mm ID, which TimeZone accepts. Locale.US keeps the digits ASCII.
        String zone = String.format(Locale.US, "GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
        JsonObject data = JsonParser.parseString(Backend.defaultData()).getAsJsonObject();
        // All four zone fields get the same value, so whichever one the app reads gives the same
        // 14:00.
        for (String key : new String[]{"timeZone", "companyTimeZone", "existingTimeZone", "latestTimeZone"}) {
            data.getAsJsonObject("company").addProperty(key, zone);
        }
        return new Backend(port, data.toString());
    }

    /** Takes a minute and more: the service's first run. */
    @Test
    public void eachMinuteTheRulesAreBroadcastPostedAndADrivenHourLogged() throws Exception {
        startDashboard();
        final List<RulesFullResult> broadcast = listen();
        // Starting at second 40 or earlier puts the run about 60 s later no later than second 40
        // of the following minute, clear of a second rollover.
        while (Calendar.getInstance().get(Calendar.SECOND) > 40) {
            Thread.sleep(500); // so that the run a minute after the start falls in the next minute
        }
        int now = minuteOfDay();
        // Off duty from minute 0 to now − 59, then driving until now. At 14:05, now is 845, so off
        // duty covers 0–786 and driving covers 786–845.
        writeToday(DriverState.OffDuty, 0, now - 59, DriverState.Driving, now - 59, now); // 59 min driven
        // The service is only created, not started: its first run comes from its own timer, which
        // the loop below waits for.
        Robolectric.buildService(AlertsService.class, startedService(AlertsService.class)).create();

        // Waits up to 80 s, more than the minute before the first run. Each pass gives waitUntil
        // one turn with a condition already met, then sleeps 200 ms.
        long end = System.currentTimeMillis() + 80000;
        while (DatabaseProvider.getInstance().getDailyLogValueDao()
                .queryForEq("strType", DailyLogValueType.INTERMEDIATE_LOG_DATA.name()).isEmpty()
                && System.currentTimeMillis() < end) {
            waitUntil(() -> true);
            Thread.sleep(200);
        }
        waitUntil(() -> !broadcast.isEmpty() && !backend.received("POST", "alerts").isEmpty());
        assertEquals(DriverState.Driving, broadcast.get(0).getCurrentState());
        assertEquals(600, broadcast.get(0).getDriveLeftMain());
        JsonObject posted = JsonParser.parseString(backend.received("POST", "alerts").get(0)).getAsJsonObject();
        assertEquals(DriverState.Driving.getNetworkName(), posted.get("currentState").getAsString());
        assertEquals(600, posted.getAsJsonObject("timeRemaining").get("LIMIT_DRIVE").getAsInt());
        // Exactly one intermediate record is expected after the single run.
        assertEquals(1, DatabaseProvider.getInstance().getDailyLogValueDao()
                .queryForEq("strType", DailyLogValueType.INTERMEDIATE_LOG_DATA.name()).size());
    }

    @Test
    public void fiftyMilesDrivenRaiseTheCheckLoadReminder() throws Exception {
        startDashboard(); // the driver's company asks for the reminder
        // DriverActivity's popup casts the receiver's context to an Activity, which Robolectric's
        // runtime receivers are not handed: the screen is closed, the broadcast is heard here
        driver.pause().stop().destroy();
        // Copy-on-write because the receiver and the test thread touch the list from different
        // threads.
        final List<Intent> reminders = new CopyOnWriteArrayList<>();
        mApp.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reminders.add(intent);
            }
        }, new IntentFilter(EldService.ACTION_CHECK_LOAD_REMINDER_POPUP));
        int now = minuteOfDay();
        // Sixty minutes of driving ending now. The entry's distance is then raised to 60, past the
        // fifty the reminder is about.
        writeToday(DriverState.OffDuty, 0, now - 60, DriverState.Driving, now - 60, now);
        DailyLogEntry driving = DatabaseProvider.getInstance().getDailyLogEntryDao()
                .queryForEq("driverState", DriverState.Driving.ordinal()).get(0);
        driving.setDistance(60d);
        DatabaseProvider.getInstance().getDailyLogEntryDao().update(driving);

        RulesHolder.getInstance().getAllInfo(); // as AlertsService's run of each minute

        // Waits for the alert-time post. By then exactly one reminder broadcast is expected, and
        // the posted lastLoadAlertTime must equal the time stored in preferences.
        waitUntil(() -> !backend.received("POST", "user/saveAlertTime").isEmpty());
        assertEquals(1, reminders.size());
        JsonObject posted = JsonParser.parseString(backend.received("POST", "user/saveAlertTime").get(0)).getAsJsonObject();
        assertEquals(new PreferencesHelper(mApp).getLastCheckLoadTime(), posted.get("lastLoadAlertTime").getAsString());
    }

    /**
     * Collects every RulesFullResult the service broadcasts, in arrival order. The list is
     * thread-safe because the receiver fills it while the test thread polls it.
     */
    private List<RulesFullResult> listen() {
        final List<RulesFullResult> results = new CopyOnWriteArrayList<>();
        AlertsService.registerReceiver(mApp, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(AlertsService.getResult(intent));
            }
        });
        return results;
    }

    /**
     * Finds the intent the app used to start the given service among those Robolectric recorded,
     * so the service is built just as the app started it. The test fails if no recorded intent
     * matches.
     */
    private Intent startedService(Class<?> type) {
        for (Intent intent : Shadows.shadowOf(mApp).getAllStartedServices()) {
            if (new ComponentName(mApp, type).equals(intent.getComponent())) {
                return intent;
            }
        }
        throw new AssertionError(type + " not started");
    }

    /**
     * Minutes since midnight on the rules' own calendar, the clock log entries are measured in;
     * 14:05 gives 845.
     */
    private static int minuteOfDay() {
        Calendar c = RulesHolder.getInstance().getCalendar();
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    /** Today's log of the driver with these entries: state, start, end... */
    private static void writeToday(Object... entries) throws Exception {
        DatabaseProvider db = DatabaseProvider.getInstance();
        DailyLog log = RulesHolder.getInstance().getDailyLogForToday();
        // Removes the day's existing entries first, so the log holds only those given.
        db.getDailyLogEntryDao().delete(log.getEntries());
        // Entries come in triples of state, start minute and end minute. Each boxed Integer is
        // unboxed, then widened to long.
        for (int i = 0; i < entries.length; i += 3) {
            DailyLogEntry entry = new DailyLogEntry(log);
            entry.setDriverStatus((DriverState) entries[i]);
            entry.setStartTime((long) (Integer) entries[i + 1]);
            entry.setEndTime((long) (Integer) entries[i + 2]);
            db.getDailyLogEntryDao().create(entry);
        }
    }
}
