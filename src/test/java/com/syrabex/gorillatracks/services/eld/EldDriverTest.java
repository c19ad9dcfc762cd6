package com.syrabex.gorillatracks.services.eld;

import android.app.ActivityManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.iosix.eldblelib.EldManager;
import com.pt.sdk.TrackerService;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.driverscreens.syncprogress.SyncDriverProgressFragment;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.testing.AppTest;
import com.syrabex.gorillatracks.testing.WorkTesting;
import com.syrabex.hodinv.eldlib.channel.EldChannelType;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.io.IOException;
import java.util.Collections;

import backend.Backend;

/**
 * Base of the ELD tests of a signed-in driver who must use an ELD: DriverActivity opened as the
 * app opens it after sign-in, Bluetooth on, and the truck's vendor-SDK ELD started as
 * SetupRulesFragment starts it.
 */
public abstract class EldDriverTest extends AppTest {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final EldManager iosix = EldManager.GetEldManager(app, "");
    protected DriverActivity activity;
    protected ServiceController<EldService> service;

    /** The driver's truck: 12 carries an IOSiX ELD, 13 a PT30. */
    protected int vehicleId() {
        return 12;
    }

    @Override
    protected Backend createBackend(int port) throws IOException {
        return new Backend(port, Backend.defaultData().replaceFirst("\"requiredELD\": false", "\"requiredELD\": true")
                .replace("\"roles\": [\"DRIVER\"], \"vehicleId\": 10", "\"roles\": [\"DRIVER\"], \"vehicleId\": " + vehicleId()));
    }

    protected DriverActivity startDriver() {
        // the dashboard a moving truck brings up starts its workers
        WorkTesting.initWorkManager(app);
        Shadows.shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(DriverActivity.class, signIn("driver", "driver1")).setup().get();
        // the driver's data synced and stored, as before SetupRulesFragment can start the ELD
        waitUntil(() -> activity.getCurrentFragment() != null
                && !(activity.getCurrentFragment() instanceof SyncDriverProgressFragment));
        // the system's task list: the driver's screen is on top
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = activity.getComponentName();
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        return activity;
    }

    protected void startEld(InterfaceProtocol protocol, String address) {
        service = VendorEldTest.startBleEld(app, protocol, address);
    }

    /** A classic-Bluetooth ELD: SetupRulesFragment starts the service, which is not running yet. */
    protected void startClassicEld(InterfaceProtocol protocol, String address) {
        service = VendorEldTest.startEld(app, protocol, EldChannelType.Bluetooth, address);
    }

    @After
    public void stopEld() {
        if (service != null) {
            service.destroy();
        }
        // the SDKs are process-wide
        iosix.DisconnectEld();
        TrackerService.getInstance().close();
    }
}
