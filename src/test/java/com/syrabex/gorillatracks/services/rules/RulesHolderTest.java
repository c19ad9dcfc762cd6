/*
 * Checks the hours-of-service figures RulesHolder computes for one signed-in driver whose company,
 * vehicle and session are stored as the app stores them. setUp picks a GMT offset where it is
 * 14:00 now, makes it both the default zone and the driver's zone setting, and creates the driver.
 * Each test writes daily logs relative to that clock through log and signedDaysOff. It then sets
 * the cycle rule, vehicle type and exceptions through init and reads one RulesFullResult through
 * start. tearDown restores the default zone and releases the database helper.
 */
package com.syrabex.gorillatracks.services.rules;

import static com.syrabex.gorillatrack.model.database.DriverState.Driving;
import static com.syrabex.gorillatrack.model.database.DriverState.OffDuty;
import static com.syrabex.gorillatrack.model.database.DriverState.OnDuty;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.syrabex.gorillatrack.model.database.Company;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.AuthToken;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.utils.CredentialsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hours of service from a signed-in driver's stored logs and settings, read through
 * RulesHolder.getAllInfo as the app's alert service does. "Now" is the code's own: the driver's
 * time zone (a setting) is chosen so that it is 14:00 there, and the logs are written relative to it.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesHolderTest {

    private Application mApp;
    /**
     * The JVM default zone before setUp, put back in tearDown so later tests keep it.
     */
    private TimeZone mDeviceZone;
    /**
     * The driver's zone, used by now(), day() and every log written.
     */
    private TimeZone mZone;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        // The offset in minutes placing local time at 14:00, within -720 to 719. At 20:30 UTC
        // (1230): (840 − 1230 + 2160) % 1440 − 720 = −390, which is GMT−06:30.
        int offset = (int) ((14 * 60 - utcMinute + 1440 + 720) % 1440) - 720;
        mZone = TimeZone.getTimeZone(String.format(Locale.US, "GMT%s%02d:%02d",
                offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60));
        mDeviceZone = TimeZone.getDefault();
        TimeZone.setDefault(mZone); // the device is in the driver's zone
        PreferencesHelper prefs = new PreferencesHelper(mApp);
        // All three zone settings hold the same ID, so whichever one the rules read agrees with
        // now().
        prefs.setCurrentUserTimeZone(mZone.getID());
        prefs.setExistingTimeZone(mZone.getID());
        prefs.setLatestTimezone(mZone.getID());

        // the driver as SyncDataUtils stores him, and the session LoginActivity leaves behind
        Gson gson = new Gson();
        // Built from network JSON by the model's own factories. It is saved with createOrUpdate,
        // which also succeeds if an earlier test left the same ids in the still-open database.
        Company company = Company.createFromNetwork(gson.fromJson(
                "{\"id\":3,\"name\":\"Acme\",\"address\":\"1 Main St\",\"city\":\"Dallas\",\"state\":\"TX\"}",
                com.syrabex.gorillatrack.model.network.Company.class));
        Vehicle vehicle = Vehicle.createFromNetwork(gson.fromJson("{\"vehicleId\":10,\"name\":\"Truck 10\"}",
                com.syrabex.gorillatrack.model.network.Vehicle.class), mApp);
        User user = User.createFromNetwork(gson.fromJson("{\"id\":1,\"firstName\":\"Ann\",\"lastName\":\"Lee\"}",
                com.syrabex.gorillatrack.model.network.User.class), company, vehicle, null);
        db().getCompanyDao().createOrUpdate(company);
        db().getVehicleDao().createOrUpdate(vehicle);
        db().getUserDao().createOrUpdate(user);
        clearLogs(); // an earlier test's database may still be open (OpenHelperManager keeps it)
        // Inspections are cleared too, because DVIR_BEFORE_DRIVING below depends on there being
        // none.
        db().getInspectionDao().deleteBuilder().delete();
        CredentialsHelper credentials = new CredentialsHelper(mApp);
        // Records user 1 as the last successful login; init reads it back as the current user id.
        credentials.setLastLoginPassedInfo(1L, true, false);
        credentials.markLoginPass();
        credentials.setAuthToken(new AuthToken("token"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mDeviceZone);
        // Gives back this test's hold on the ORMLite helper that OpenHelperManager shares.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void usaPropertyLimitsAlertsAndViolations() throws Exception {
        // on duty 60 then driving 300 after a night off, the days before signed
        signedDaysOff(CycleRule.USA_70_8, 1);
        // Off duty until now − 360, then 60 on duty and 300 driving, so the driving ends at now.
        // At 840 that means off 0–480, on duty 480–540 and driving 540–840.
        log(0, CycleRule.USA_70_8, false, OffDuty, now() - 360, OnDuty, 60, Driving, 300);
        RulesFullResult r = start(CycleRule.USA_70_8, VehicleType.Property);
        // 660 − 300 leaves 360 of driving. The 840-minute window opened 360 ago, leaving 480. A
        // break is due after 480 of driving, and 480 − 300 leaves 180.
        assertLeft(r, 360, 480, 180, 30);
        assertEquals(Driving, r.getCurrentState());
        assertEquals(Collections.emptyMap(), r.getAlerts());
        assertEquals(EnumSet.noneOf(ViolationType.class), r.getViolations());

        // driving 630 without a break, yesterday unsigned, DVIR subscribed and no inspection
        clearLogs();
        // Signed days off stop two days ago, so yesterday is written separately and unsigned,
        // which raises DAILY_LOG_NOT_SIGNED.
        signedDaysOff(CycleRule.USA_70_8, 2);
        log(1, CycleRule.USA_70_8, false, OffDuty, 1440);
        log(0, CycleRule.USA_70_8, false, OffDuty, now() - 690, OnDuty, 60, Driving, 630);
        // The subscription is stored as the enum's ordinal in a string. With no inspection on
        // file, it raises DVIR_BEFORE_DRIVING.
        new PreferencesHelper(mApp).setSubscriptions("" + SubscriptionStatus.DVIR_INSPECTIONS.ordinal());
        r = start(CycleRule.USA_70_8, VehicleType.Property);
        // 660 − 630 leaves 30 of driving. 840 − 690 leaves 150 of duty. No break has been taken
        // during 630 of driving, so the break is overdue at 0.
        assertLeft(r, 30, 150, 0, 30);
        assertEquals(Collections.singletonMap(ViolationType.LIMIT_DRIVE, AlertSeverity.FLASH_RED), r.getAlerts());
        assertEquals(EnumSet.of(ViolationType.LIMIT_REST, ViolationType.DVIR_BEFORE_DRIVING,
                ViolationType.DAILY_LOG_NOT_SIGNED), r.getViolations());

        // the same day with the 30-minute break exception and yesterday signed
        clearLogs();
        signedDaysOff(CycleRule.USA_70_8, 1);
        log(0, CycleRule.USA_70_8, false, OffDuty, now() - 690, OnDuty, 60, Driving, 630);
        // The subscription stored above is still set, so DVIR stays a violation. With yesterday
        // signed and the exception lifting the break rule, no other violation is expected.
        r = start(CycleRule.USA_70_8, VehicleType.Property, ExceptionTypes.Minutes30);
        assertEquals(480, r.getUnrestMainLeft());
        assertEquals(EnumSet.of(ViolationType.DVIR_BEFORE_DRIVING), r.getViolations());
    }

    @Test
    public void eachJurisdictionsRuleSetCountsTheSameDay() throws Exception {
        // rule, vehicle type, drive left, duty left, time to next rest, rest left
        Object[][] cases = {
                {CycleRule.USA_60_7, VehicleType.Passenger, 300, 540, 0, 0},
                {CycleRule.TEXAS_70_7, VehicleType.Property, 420, 540, 120, 30},
                {CycleRule.CANADA_70_7_SOUTH, VehicleType.Property, 480, 480, 0, 0},
                {CycleRule.CANADA_70_7_NORTH, VehicleType.Property, 600, 720, 0, 0},
                {CycleRule.MEXICO, VehicleType.Property, 300, 480, 0, 30},
                {CycleRule.LOCAL_RADIUS, VehicleType.Property, 0, 780, 0, 0},
        };
        // Every case starts from empty logs and replays the first day of the USA test, so only the
        // rule set and vehicle type move the figures.
        for (Object[] c : cases) {
            CycleRule rule = (CycleRule) c[0];
            clearLogs();
            signedDaysOff(rule, 1);
            log(0, rule, false, OffDuty, now() - 360, OnDuty, 60, Driving, 300);
            RulesFullResult r = start(rule, (VehicleType) c[1]);
            assertLeft(r, (Integer) c[2], (Integer) c[3], (Integer) c[4], (Integer) c[5]);
            // The rule name labels each assertion, so a failure names its case.
            assertEquals(rule.name(), Collections.emptyMap(), r.getAlerts());
            assertEquals(rule.name(), EnumSet.noneOf(ViolationType.class), r.getViolations());
        }
    }

    @Test
    public void cyclesCountTheirWindowOfDays() throws Exception {
        // 8 days with 500 on duty each, today's last
        for (int day = 7; day >= 1; day--) {
            // Days 7 to 1 ago are signed: 500 on duty, then 940 off, filling 1440.
            log(day, CycleRule.USA_70_8, true, OnDuty, 500, OffDuty, 940);
        }
        // Today ends its 500 on duty at now, giving 8 days × 500 = 4000 minutes in all.
        log(0, CycleRule.USA_70_8, false, OffDuty, now() - 500, OnDuty, 500);
        // 4200 − 4000 leaves 200 today. Tomorrow the day 7 days ago leaves the 8-day window: 4200
        // − 3500 = 700.
        assertCycle(CycleRule.USA_70_8, VehicleType.Property, 200, 700);
        // Seven days count: 3600 − 3500 = 100 today. Tomorrow 3600 − 3000 = 600.
        assertCycle(CycleRule.USA_60_7, VehicleType.Property, 100, 600);
        // 4200 − 3500 = 700 today, then 4200 − 3000 = 1200 tomorrow.
        assertCycle(CycleRule.TEXAS_70_7, VehicleType.Property, 700, 1200);
        // All 8 on-duty days fall within the 14-day window: 7200 − 4000 = 3200 on both days.
        assertCycle(CycleRule.CANADA_120_14_SOUTH, VehicleType.Property, 3200, 3200);
    }

    @Test
    public void offDutyDaysResetTheCycleWhereTheRuleAllows() throws Exception {
        // 500 on duty a day, except two days off (63 h off with the evening before)
        for (int day = 7; day >= 1; day--) {
            // Days 4 and 3 ago are whole days off. Together with the 940 off at the end of day 5,
            // they give 940 + 2880 = 3820 minutes.
            if (day == 4 || day == 3) {
                log(day, CycleRule.USA_70_8, true, OffDuty, 1440);
            } else {
                log(day, CycleRule.USA_70_8, true, OnDuty, 500, OffDuty, 940);
            }
        }
        log(0, CycleRule.USA_70_8, false, OffDuty, now() - 500, OnDuty, 500);
        // The 34-hour reset drops the days before it, leaving days 2, 1 and today: 4200 − 1500 =
        // 2700.
        assertCycle(CycleRule.USA_70_8, VehicleType.Property, 2700, 2700); // 34 h reset
        assertCycle(CycleRule.USA_70_8, VehicleType.Passenger, 1200, 1200); // no reset
        // 3820 minutes is under 72 hours (4320), so all six on-duty days count: 7200 − 3000 =
        // 4200.
        assertCycle(CycleRule.CANADA_120_14_NORTH, VehicleType.Property, 4200, 4200); // 72 h not reached
        assertCycle(CycleRule.MEXICO, VehicleType.Property, 1100, 1100); // no reset, 7 days
    }

    @Test
    public void initDayClosesTheLastDayFillsTheGapAndStartsToday() throws Exception {
        // the app last ran the day before yesterday, which ended driving
        log(2, CycleRule.USA_70_8, false, OffDuty, 600, Driving, 400);
        // The last day the app ran is set to two days ago, the gap initDay has to fill.
        new PreferencesHelper(mApp).setLastDay(day(2));
        init(CycleRule.USA_70_8, VehicleType.Property);

        RulesHolder.getInstance().initDay();

        // Day 2's open driving entry is closed at midnight, yesterday becomes a single off-duty
        // day, and today starts off duty from 0 to now.
        assertEntries(day(2), OffDuty, 0, 600, Driving, 600, 1440);
        assertEntries(day(1), OffDuty, 0, 1440);
        assertEntries(day(0), OffDuty, 0, now());
        assertEquals(OffDuty, RulesHolder.getInstance().getCurrentState());
        assertEquals(day(0), new PreferencesHelper(mApp).getLastDay());
    }

    @Test
    public void todaysLogSignedTooLeavesNoLogUnsigned() throws Exception {
        signedDaysOff(CycleRule.USA_70_8, 1);
        // Today is signed as well as every earlier day, so no log is left to raise
        // DAILY_LOG_NOT_SIGNED.
        log(0, CycleRule.USA_70_8, true, OffDuty, now());
        assertEquals(EnumSet.noneOf(ViolationType.class),
                start(CycleRule.USA_70_8, VehicleType.Property).getViolations());
    }

    @Test
    public void aDayParsedASecondLaterIsTheSameInstant() throws Exception {
        // DataGetter steps a parsed day on to each next log's day: a second passing in between
        // must not make them differ (a phantom day off, the following days shifted by one)
        init(CycleRule.USA_70_8, VehicleType.Property);
        // The start of yesterday as parsed now. A second later the same string must give the same
        // milliseconds, so the parse cannot carry over the current time's seconds.
        long first = DateFormatter.getDateFromDateStr(day(1)).getTimeInMillis();
        Thread.sleep(1000);
        assertEquals(first, DateFormatter.getDateFromDateStr(day(1)).getTimeInMillis());
    }

    private RulesFullResult start(CycleRule rule, VehicleType type, ExceptionTypes... exceptions)
            throws Exception {
        init(rule, type, exceptions);
        return RulesHolder.getInstance().getAllInfo();
    }

    /** The settings, then GorillaApplication.onCreate's RulesHolder.init and session restore. */
    private void init(CycleRule rule, VehicleType type, ExceptionTypes... exceptions) {
        PreferencesHelper prefs = new PreferencesHelper(mApp);
        prefs.setLastCycleType(rule);
        prefs.setLastVehicleType(type);
        EnumSet<ExceptionTypes> set = EnumSet.noneOf(ExceptionTypes.class);
        set.addAll(Arrays.asList(exceptions));
        prefs.setLastExceptions(set);
        // RulesHolder.init reads the settings written just above, so they must come first. The
        // user id and token follow, as a restored session sets them.
        RulesHolder.init(mApp);
        CredentialsHelper credentials = new CredentialsHelper(mApp);
        RulesHolder.getInstance().setCurrentUserId(credentials.getUserId());
        NetworkProvider.getProvider().setAuthToken(credentials.getAuthToken());
    }

    private void assertLeft(RulesFullResult r, int drive, int duty, int nextRest, int rest) {
        // Compared as lists so that a failure shows all four figures at once.
        assertEquals(Arrays.asList(drive, duty, nextRest, rest), Arrays.asList(r.getDriveLeftMain(),
                r.getOnDutyLeftMain(), r.getUnrestMainLeft(), r.getRestTimerLeft()));
    }

    private void assertCycle(CycleRule rule, VehicleType type, int today, int tomorrow) throws Exception {
        RulesFullResult r = start(rule, type);
        assertEquals(rule + " " + type, Arrays.asList(today, tomorrow),
                Arrays.asList(r.getCycleLeftForToday(), r.getCycleLeftForTomorrow()));
    }

    /** Entries back to back from minute 0: state, minutes, state, minutes... */
    private void log(int daysAgo, CycleRule rule, boolean signed, Object... entries) throws Exception {
        User user = db().getUserDao().queryForId(1L);
        // A non-pending log for the given day in the driver's zone, under the given cycle rule.
        DailyLog log = new DailyLog("1 Main St", "", user, user.getVehicle(), day(daysAgo), rule,
                mZone.getID(), "ELD", mZone.getID());
        log.setPending(false);
        if (signed) {
            log.applySign("signed" + daysAgo);
        }
        db().getDailyLogDao().create(log);
        // Entries start at minute 0 and each begins where the last ended. The minutes given must
        // add up to 1440 for a whole day, or to now() for today: now() − 360 + 60 + 300 ends at
        // now().
        long start = 0;
        for (int i = 0; i < entries.length; i += 2) {
            DailyLogEntry entry = new DailyLogEntry(log);
            entry.setDriverStatus((DriverState) entries[i]);
            entry.setStartTime(start);
            start += (Integer) entries[i + 1];
            entry.setEndTime(start);
            db().getDailyLogEntryDao().create(entry);
        }
    }

    /** Signed days off from 14 days back, as far as the given day. */
    private void signedDaysOff(CycleRule rule, int toDaysAgo) throws Exception {
        // Covers 14 days ago through toDaysAgo inclusive, enough for the 14-day Canadian cycle.
        for (int day = 14; day >= toDaysAgo; day--) {
            log(day, rule, true, OffDuty, 1440);
        }
    }

    private void assertEntries(String day, Object... expected) throws Exception {
        // Exactly one log is expected per day, so a duplicate day fails here.
        List<DailyLog> logs = db().getDailyLogDao().queryForEq("day", day);
        assertEquals(day, 1, logs.size());
        StringBuilder actual = new StringBuilder();
        // Each entry is joined as state, start and end with no separator and compared with the
        // expected values joined the same way.
        for (DailyLogEntry e : logs.get(0).getEntries()) {
            actual.append(e.getDriverState()).append(e.getStartTime()).append(e.getEndTime());
        }
        StringBuilder want = new StringBuilder();
        for (Object o : expected) {
            want.append(o);
        }
        assertEquals(day, want.toString(), actual.toString());
    }

    private void clearLogs() throws Exception {
        // Entries are deleted before the logs they belong to.
        db().getDailyLogEntryDao().deleteBuilder().delete();
        db().getDailyLogDao().deleteBuilder().delete();
    }

    private int now() {
        // Minutes since midnight in the driver's zone, about 840 given setUp.
        Calendar c = Calendar.getInstance(mZone);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }

    private String day(int daysAgo) {
        // The date daysAgo days back in the driver's zone, formatted as the logs' day field stores
        // it.
        Calendar c = Calendar.getInstance(mZone);
        c.add(Calendar.DATE, -daysAgo);
        return DateFormatter.getFormattedDate(c);
    }

    private static DatabaseProvider db() {
        return DatabaseProvider.getInstance();
    }
}
