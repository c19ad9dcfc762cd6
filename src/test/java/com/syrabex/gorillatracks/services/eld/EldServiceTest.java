/*
 * Drives EldService end to end over classic Bluetooth, with a ClassicEldDevice answering at
 * ADDRESS on the chosen bus. start saves the protocol, channel and address, enables the service
 * and runs the started intent through a ServiceController. The statuses and samples the service
 * broadcasts are gathered into mStatuses and mData by VendorEldTest.listen, while its stored
 * values are read through EldService's static getters, so most checks compare both. Each test
 * waits with await, which also idles the main looper so posted broadcasts reach the receivers.
 * tearDown destroys the service before closing the device.
 */
package com.syrabex.gorillatracks.services.eld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.application.EldApplication;
import com.syrabex.hodinv.eldlib.channel.EldChannelType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import elddevice.ClassicEldDevice;
import elddevice.ClassicEldDevice.Bus;

/**
 * The classic-Bluetooth ELD jobs as the app starts them (SetupRulesFragment / DriverActivity save
 * the protocol and the device address, then EldService.setEldEnabled), with the stand-in device on
 * the other end of the Bluetooth socket. The app's own timing sets the pace: the device's requests
 * start 10 s after its status, and J1939/J1587 odometers count 30 s after it.
 */
@RunWith(RobolectricTestRunner.class)
public class EldServiceTest {
    /**
     * The same address is given to the device and saved for the service, so the service connects
     * to this device.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private static final String VIN = "1FUJGLDR12LM12345";

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receivers registered in start and read by the await conditions; copy-on-write
     * lists let a condition read while a receiver appends.
     */
    private final List<EldStatus> mStatuses = new CopyOnWriteArrayList<>();
    private final List<EldData> mData = new CopyOnWriteArrayList<>();
    /**
     * Created anew by every start call; it stays null in tearDown when a test never started one.
     */
    private ClassicEldDevice mDevice;
    private ServiceController<EldService> mService;

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        if (mDevice != null) {
            mDevice.close();
        }
    }

    @Test
    public void j1939DeviceIsConnectedWithStatusLoginAndFilters() throws Exception {
        // Before start the stored status is NOT_STARTED, so the CONNECTED read at the end is set
        // by this test's connection.
        assertEquals(EldStatus.NOT_STARTED, EldService.getLastStatus(mApp));

        start(InterfaceProtocol.J1939, Bus.J1939);

        // Waits until the device has received both byte sequences; the order between the two is
        // not checked.
        await("login and speed filter", () -> mDevice.received(0x55, 1, 2, 3, 4, 0) && mDevice.received(1, 0, 0, 0xFE, 0xF1));
        // The 59 passed to the ClassicEldDevice constructor in start must reach the preferences as
        // the Simma software version.
        assertEquals(59, new PreferencesHelper(mApp).getSimmaSoftwareVersion());
        // Exactly two statuses in this order: an extra CONNECTING or any other status fails the
        // test.
        assertEquals(Arrays.asList(EldStatus.CONNECTING, EldStatus.CONNECTED), mStatuses);
        assertEquals(EldStatus.CONNECTED, EldService.getLastStatus(mApp));
    }

    @Test
    public void j1939FramesGiveSpeedOdometerEngineHoursAndVinToTheDailyLog() throws Exception {
        // The log is stored before the service starts, so the VIN the service writes can be read
        // back from this row by vinOf.
        DailyLog log = todaysLog();
        start(InterfaceProtocol.J1939, Bus.J1939);
        // 160934.4 km is 100000 miles (160934.4 / 1.609344) and 88 km/h is about 54.681 mph, the
        // values assertLiveData expects; engine hours pass through as 5000.5.
        mDevice.setValues(88, 160934.4, 5000.5, VIN);

        await("all values and VIN in the daily log", () -> allSet(lastData()) && VIN.equals(vinOf(log)));
        assertLiveData(54.681, 100000, 5000.5);
    }

    @Test
    public void j1587FramesGiveSpeedOdometerEngineHoursAndVin() throws Exception {
        // Same protocol setting as the J1939 test; only the device's bus differs, and the VIN is
        // read from the service rather than from a daily log.
        start(InterfaceProtocol.J1939, Bus.J1587);
        mDevice.setValues(80.5, 160934.4, 5000.5, VIN);

        await("all values and VIN", () -> allSet(lastData()) && VIN.equals(EldService.getVIN(mApp)));
        // PID 84 counts half miles per hour: 100 -> 50 mph
        assertLiveData(50.0, 100000, 5000.5);
    }

    @Test
    public void obd2PollingGivesOdometerEngineHoursAndVin() throws Exception {
        // DriverActivity asks for the odometer before an OBD2 device is used; the engine hours
        // beside each odometer are counted from the time kept with it, 2.5 h ago here, as PID 1F gives
        PreferencesHelper helper = new PreferencesHelper(mApp);
        // The device is given 0 for its odometer below, so this saved 123456.7 is the odometer the
        // service must report.
        helper.setLastOdometer(123456.7);
        helper.setLastEngineHours(System.currentTimeMillis() - 150 * 60_000);
        start(InterfaceProtocol.OBD2, Bus.OBD2);
        // 2.5 engine hours is the 150 minutes kept above (150 / 60 = 2.5), so the check within
        // 0.05 h agrees with it.
        mDevice.setValues(88, 0, 2.5, VIN);

        // the service broadcasts at most a sample a second; the last one is always kept
        await("odometer with engine hours, speed and VIN", () -> Math.abs(EldService.getLastData(mApp).getEngineHours() - 2.5) < 0.05
                && Math.abs(EldService.getLastData(mApp).getOdometer() - 123456.7) < 0.01 && VIN.equals(EldService.getVIN(mApp))
                && lastData().getSpeed() > 0);
        // PID 0D gives km/h: 88 -> 54.68 mph
        assertEquals(54.681, EldService.getLastData(mApp).getSpeed(), 0.01);
        // The last broadcast sample must carry the same speed as the stored one.
        assertEquals(54.681, lastData().getSpeed(), 0.01);
    }

    @Test
    public void restartingTheEldStopsTheOldObd2Polling() throws Exception {
        start(InterfaceProtocol.OBD2, Bus.OBD2);
        // Kept to compare with the instance the restart creates and to inspect its scheduler
        // afterwards.
        EldApplication old = EldService.getEldApplicationInstance();

        // DriverActivity restarts the ELD with the saved device address
        EldService.restartEld(mApp);
        // Delivers the intent restartEld started to the already running service, as startId 2,
        // without creating a new service.
        mService.get().onStartCommand(shadowOf(mApp).getNextStartedService(), 0, 2);

        assertNotSame(old, EldService.getEldApplicationInstance());
        // Reads the old EldApplication's private scheduler by reflection; if the restart left it
        // running, isShutdown is false and the test fails.
        Field polling = EldApplication.class.getDeclaredField("mObd2Scheduler");
        polling.setAccessible(true);
        assertTrue("the old connection's OBD2 polling still runs", ((ExecutorService) polling.get(old)).isShutdown());
    }

    @Test
    public void logoutCommandGoesToTheJ1939Device() throws Exception {
        start(InterfaceProtocol.J1939, Bus.J1939);
        // The login must arrive first, so the logout sequence below is sent on an established
        // connection.
        await("login", () -> mDevice.received(0x55, 1, 2, 3, 4, 0));

        // BaseAuthActivity.processLogout for J1939/OBD2
        assertEquals(EldStatus.CONNECTED, EldService.getLastStatus(mApp));
        // Checked first, so a missing application fails here rather than as a timeout on the
        // logout wait.
        assertNotNull(EldService.getEldApplicationInstance());
        EldService.logoutSimma(mApp);

        await("logout", () -> mDevice.received(0x56, 0, 0, 0, 0, 0));
    }

    /**
     * The device is up and the receivers are registered before the service is enabled, so the
     * first CONNECTING broadcast is not missed.
     */
    private void start(InterfaceProtocol protocol, Bus bus) throws Exception {
        mDevice = new ClassicEldDevice(ADDRESS, bus, 59);
        VendorEldTest.listen(mApp, mStatuses, mData);
        // SetupRulesFragment: a Simma hardware key lets the driver pick J1939 or OBD2, then the
        // chosen device's address is saved and the service enabled
        Vehicle.saveHardwareKeyInPreference(mApp, InterfaceProtocol.Simma.getValue());
        PreferencesHelper helper = new PreferencesHelper(mApp);
        helper.setActiveProtocol(protocol);
        helper.setBTChannelType(EldChannelType.Bluetooth);
        EldService.setDeviceAddress(mApp, ADDRESS);
        EldService.setEldEnabled(mApp, true);

        // setEldEnabled starts EldService through the context; Robolectric records that intent,
        // and buildService creates the service and delivers it as startId 1.
        Intent started = shadowOf(mApp).getNextStartedService();
        mService = Robolectric.buildService(EldService.class, started).create().startCommand(0, 1);
    }

    private void assertLiveData(double mph, double miles, double engineHours) {
        // Checks both the value EldService stores and the last broadcast sample, within 0.01 mph,
        // 0.1 mile and 0.01 hour.
        for (EldData data : Arrays.asList(EldService.getLastData(mApp), lastData())) {
            assertEquals(mph, data.getSpeed(), 0.01);
            assertEquals(miles, data.getOdometer(), 0.1);
            assertEquals(engineHours, data.getEngineHours(), 0.01);
        }
        assertEquals(VIN, EldService.getVIN(mApp));
    }

    /**
     * All three values must be positive, so the -1 sample from lastData never passes.
     */
    private static boolean allSet(EldData data) {
        return data.getSpeed() > 0 && data.getOdometer() > 0 && data.getEngineHours() > 0;
    }

    private EldData lastData() {
        // Returns (-1, -1, -1) while nothing has been broadcast, so conditions can call getters
        // without checking for an empty list.
        return mData.isEmpty() ? new EldData(-1, -1, -1) : mData.get(mData.size() - 1);
    }

    /** Today's log of the signed-in driver, as the app keeps it. */
    private DailyLog todaysLog() throws Exception {
        // A user with id 7 is stored and made current, so today's log created below belongs to the
        // signed-in driver.
        User user = User.createFromNetwork(new Gson().fromJson("{\"id\":7,\"firstName\":\"Ann\"}",
                com.syrabex.gorillatrack.model.network.User.class), null, null, null);
        DatabaseProvider.getInstance().getUserDao().createOrUpdate(user);
        RulesHolder.getInstance().setCurrentUserId(7L);
        DailyLog log = new DailyLog("Main office", "Terminal", user, null,
                DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar()), CycleRule.USA_70_8,
                "-06:00", "ELD", "America/Chicago");
        log.setPending(false);
        // createIfNotExists returns the row as stored; vinOf refreshes this object from the
        // database.
        return DatabaseProvider.getInstance().getDailyLogDao().createIfNotExists(log);
    }

    private static String vinOf(DailyLog log) {
        try {
            // Re-reads the row, since the service writes the VIN to the database and not into this
            // object.
            DatabaseProvider.getInstance().getDailyLogDao().refresh(log);
        } catch (java.sql.SQLException e) {
            // BooleanSupplier cannot throw a checked exception, so the SQLException is wrapped to
            // fail the test.
            throw new AssertionError(e);
        }
        return log.getmDeviceVIN();
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 90 s covers the 10 s before the device's requests and the 30 s before J1939/J1587
        // odometers count, with room for polling.
        long end = System.currentTimeMillis() + 90_000;
        while (!condition.getAsBoolean()) {
            // Checked only after the condition was false; past the deadline the test fails with
            // "no <what>".
            assertTrue("no " + what, System.currentTimeMillis() < end);
            // Runs what was posted to the main looper, including broadcasts to the listen
            // receivers, then sleeps 100 ms so the device and service threads move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }
}
