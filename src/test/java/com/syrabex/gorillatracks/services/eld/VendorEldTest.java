/*
 * Runs EldService against the IOSiX and PT30 SDK managers with a device added to them, after
 * saving the hardware key the protocol comes from. start registers the receivers, saves the key
 * and starts the service over BLE; each test waits for CONNECTED, then pushes data through the SDK
 * until a broadcast arrives and compares it with the stored value. The static listen, startBleEld,
 * startEld and await helpers also serve EldServiceTest and EldDriverTest with its subclasses.
 * tearDown destroys the service and disconnects both SDK managers, which are reached through
 * static accessors and outlive the service.
 */
package com.syrabex.gorillatracks.services.eld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.iosix.eldblelib.EldDataRecord;
import com.iosix.eldblelib.EldEngineStates;
import com.iosix.eldblelib.EldManager;
import com.pt.sdk.TelemetryEvent;
import com.pt.sdk.TrackerService;
import com.pt.ws.DeviceInfo;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.hodinv.eldlib.channel.EldChannelType;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The vendor-SDK ELDs (IOSiX, PT30) as SetupRulesFragment starts them: the protocol of the
 * vehicle's hardware key, a BLE channel, the picked address, then EldService.setEldEnabled. The
 * SDK stand-ins play the device.
 */
@RunWith(RobolectricTestRunner.class)
public class VendorEldTest {
    static final String ADDRESS = "00:11:22:33:44:66";
    /**
     * Public so EldWatchdogTest's records carry the same VIN.
     */
    public static final String VIN = "1FUJGLDR12LM12345";

    final Application mApp = RuntimeEnvironment.getApplication();
    final List<EldStatus> mStatuses = new CopyOnWriteArrayList<>();
    final List<EldData> mData = new CopyOnWriteArrayList<>();
    ServiceController<EldService> mService;

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        EldManager.GetEldManager(mApp, "").DisconnectEld();
        TrackerService.getInstance().close();
    }

    @Test
    public void iosixConnectsAndItsDataRecordsReachPreferencesAndBroadcasts() throws Exception {
        // The device is added before start, so it is there when the service connects.
        EldManager.GetEldManager(mApp, "").addDevice(ADDRESS, "5");
        start(InterfaceProtocol.IOSIX);
        await("connected", () -> EldService.getLastStatus(mApp) == EldStatus.CONNECTED);

        // 88.5 km/h, 160934.4 km: the app keeps miles
        await("a data broadcast", () -> EldManager.GetEldManager(mApp, "").deliver(new EldDataRecord(
                EldEngineStates.ENGINE_ON, 88.5, 160934.4, 5000.2, VIN, 41.8781, -87.6298, 90)) && !mData.isEmpty());
        // The first status must be CONNECTING and the last CONNECTED; statuses in between are
        // allowed.
        assertEquals(EldStatus.CONNECTING, mStatuses.get(0));
        assertEquals(EldStatus.CONNECTED, mStatuses.get(mStatuses.size() - 1));
        // 88.5 km/h is about 54.99 mph, within 0.01 of 55.0; 160934.4 km is 100000 miles; engine
        // hours pass through as 5000.2.
        assertLiveData(55.0, 100000, 5000.2);
        // The record's latitude must also be saved in the preferences.
        assertEquals(41.8781, new PreferencesHelper(mApp).getEldLatitude(), 1e-4);
    }

    @Test
    public void pt30ConnectsAndItsLiveEventsReachPreferencesAndBroadcasts() throws Exception {
        // The tracker is registered with its device info and VIN before start, so it is there when
        // the service connects.
        TrackerService.getInstance().addTracker(ADDRESS, new DeviceInfo("PT-1", "PT30", "11", "2"), VIN);
        start(InterfaceProtocol.PT30);
        await("connected", () -> EldService.getLastStatus(mApp) == EldStatus.CONNECTED);

        // the tracker sends events once the app has switched them on (synced)
        await("a data broadcast", () -> TrackerService.getInstance().deliverEvent(liveEvent()) && !mData.isEmpty()
                && mData.get(mData.size() - 1).getOdometer() > 0);
        assertEquals(EldStatus.CONNECTING, mStatuses.get(0));
        // 50 km/h, 160934.4 km
        assertLiveData(31.07, 100000, 10);
        // The VIN given to addTracker must be the one the service reports.
        assertEquals(VIN, EldService.getVIN(mApp));
    }

    /**
     * The dashboard started the service before a device was picked; once the address is saved,
     * DriverActivity restarts the ELD (restartEld) after the Bluetooth prompt. The IOSiX connection
     * made by that restart takes firmware updates, and the service leaves no receiver behind.
     */
    @Test
    public void aRestartedIosixTakesFirmwareUpdatesAndItsServiceCleansUp() throws Exception {
        // Saved before startBleEld, as start does for the other tests.
        Vehicle.saveHardwareKeyInPreference(mApp, InterfaceProtocol.IOSIX.getValue());
        // Started with a null address, so no device connects and the status stays NOT_STARTED.
        mService = startBleEld(mApp, InterfaceProtocol.IOSIX, null);
        assertEquals(EldStatus.NOT_STARTED, EldService.getLastStatus(mApp));

        EldManager.GetEldManager(mApp, "").addDevice(ADDRESS, "5");
        EldService.setDeviceAddress(mApp, ADDRESS);
        EldService.restartEld(mApp);
        // Feeds the intent restartEld started into the same service as startId 2.
        mService.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 2);
        await("connected", () -> EldService.getLastStatus(mApp) == EldStatus.CONNECTED);

        // what EldInfoFragment sends when the driver accepts a newer firmware
        mApp.sendBroadcast(new Intent(EldService.IOSIX_FIRMWARE_UPDATE).putExtra(EldService.VERSION_EXTRA, "7")
                .setPackage(mApp.getPackageName()));
        // Once the service handles the broadcast, the SDK manager's firmware version must read 7.
        await("the update", () -> "7".equals(EldManager.GetEldManager(mApp, "").GetFirmwareVersion()));

        mService.destroy();
        // Nulled so tearDown does not destroy the service a second time.
        mService = null;
        // After destroy, Robolectric must list no receiver for either action the service listened
        // for.
        assertTrue(shadowOf(mApp).getReceiversForIntent(new Intent(EldService.LAST_ODOMETER_FOUND)).isEmpty());
        assertTrue(shadowOf(mApp).getReceiversForIntent(new Intent(EldService.IOSIX_FIRMWARE_UPDATE)).isEmpty());
    }

    /**
     * A PT30 engine-on event of 50 km/h, 160934.4 km and 10 engine hours, which assertLiveData
     * expects as 31.07 mph, 100000 miles and 10 hours.
     */
    static TelemetryEvent liveEvent() {
        TelemetryEvent event = new TelemetryEvent();
        event.mEvent = TelemetryEvent.Event.EV_ENGINE_ON;
        event.mRpm = 800.0;
        event.mVelocity = 50.0;
        event.mOdometer = 160934.4;
        event.mEngineHours = 10.0;
        event.mObd2 = 1;
        event.mEngineAge = 3.0;
        event.mGeoloc.latitude = 41.8781;
        event.mGeoloc.longitude = -87.6298;
        return event;
    }

    void start(InterfaceProtocol protocol) {
        // Receivers come first, so the first CONNECTING broadcast is caught.
        listen(mApp, mStatuses, mData);
        Vehicle.saveHardwareKeyInPreference(mApp, protocol.getValue());
        mService = startBleEld(mApp, protocol, ADDRESS);
    }

    /** SetupRulesFragment.connectToHardwareWithType, then connectToNewDevice for a BLE ELD. */
    /** Collects the statuses and the data the service broadcasts, as the app's screens take them. */
    static void listen(Application app, List<EldStatus> statuses, List<EldData> data) {
        EldService.registerReceiverForEldStatus(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(EldService.getStatus(intent));
            }
        });
        EldService.registerReceiverForEldData(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                data.add(EldService.getData(intent));
            }
        });
    }

    static ServiceController<EldService> startBleEld(Application app, InterfaceProtocol protocol, String address) {
        // Turns the ELD off first, so the setEldEnabled(true) in startEld always follows an off
        // state.
        EldService.setEldEnabled(app, false);
        return startEld(app, protocol, EldChannelType.BLE, address);
    }

    static ServiceController<EldService> startEld(Application app, InterfaceProtocol protocol, EldChannelType channel,
                                                  String address) {
        PreferencesHelper helper = new PreferencesHelper(app);
        helper.setActiveProtocol(protocol);
        helper.setBTChannelType(channel);
        EldService.setDeviceAddress(app, address);
        EldService.setEldEnabled(app, true);
        Intent started;
        do {
            // the intents of other services the app started come first
            started = shadowOf(app).getNextStartedService();
        } while (!EldService.class.getName().equals(started.getComponent().getClassName()));
        // Delivers that intent to a newly created service as startId 1.
        return Robolectric.buildService(EldService.class, started).create().startCommand(0, 1);
    }

    void assertLiveData(double mph, double miles, double engineHours) {
        // Compares the stored sample and the last broadcast one; mData must not be empty here.
        for (EldData data : new EldData[]{EldService.getLastData(mApp), mData.get(mData.size() - 1)}) {
            assertEquals(mph, data.getSpeed(), 0.01);
            assertEquals(miles, data.getOdometer(), 0.1);
            assertEquals(engineHours, data.getEngineHours(), 0.01);
        }
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Waits 60 s unless a caller gives its own limit.
        await(what, 60, condition);
    }

    public static void await(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        // seconds * 1000L is computed in long, so a large limit cannot overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            assertTrue("no " + what, System.currentTimeMillis() < end);
            // the main looper's clock runs on, a little faster than the threads that post to it
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            // Each round moves the looper clock 250 ms against a 50 ms sleep, so a 10 s watchdog
            // round takes about 40 rounds, some 2 s of real sleep.
            Thread.sleep(50);
        }
    }
}
