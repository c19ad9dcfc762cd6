/*
 * Tests the setup-rules step of the driver's start chain, the settings screen opened from the
 * dashboard menu, and pairing an ELD from setup rules. The first two tests make choices in
 * dialogs, then check them in three places: PreferencesHelper, the in-memory rules of RulesHolder,
 * and the first settings body the test backend received by POST. EldPairing fakes Bluetooth
 * discovery by broadcasting found devices, then checks that the headset is left out of the list
 * and that the chosen device's address and protocol are saved and EldService is started. Its
 * @After method clears the static ELD flag that the pairing sets.
 */
package com.syrabex.gorillatracks.driverscreens.setuprules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatracks.commonscreens.policies.PoliciesFragment;
import com.syrabex.gorillatracks.driverscreens.DriverFlowTest;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.rules.DistanceUnit;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.VehicleType;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 5 job 4: setup rules in the start chain, settings from the menu, and pairing the ELD. */
public class SetupRulesTest extends DriverFlowTest {

    @Test
    public void setupRulesSaveTheChoicesAndGoOn() {
        startDriver("driver", "driver1");
        click(R.id.btn_accept);
        // Accepting leads to setup rules here, since this driver has not set them yet in the test.
        waitFor(SetupRulesFragment.class);
        click(R.id.btn_cycle_rule);
        // "USA 60 hours" is expected to be saved as CycleRule.USA_60_7.
        choose("USA 60 hours");
        click(R.id.btn_vehicle_type);
        choose("Passenger");
        click(R.id.btn_distanceUnit);
        choose("Kilometers");
        // Night mode on is expected in the body as SETTING_MAP_MODE with value "1".
        click(R.id.night_mode_on);
        finishSetupRules();
        waitFor(PoliciesFragment.class);

        PreferencesHelper prefs = new PreferencesHelper(activity);
        assertEquals(CycleRule.USA_60_7, prefs.getLastCycleType());
        assertEquals(VehicleType.Passenger, prefs.getLastVehicleType());
        assertEquals(DistanceUnit.KM, prefs.getDistanceUnit());
        // The choice must also reach the RulesHolder singleton, not only the stored preferences.
        assertEquals(CycleRule.USA_60_7, RulesHolder.getInstance().getCycleType());
        // The body is passed as the assertion message, so a failure shows what was sent.
        String sent = backend.received("POST", "settings").get(0);
        // Each check matches an exact key and value pair, so the pairs must be written with key
        // before value and no spaces.
        assertTrue(sent, sent.contains("{\"key\":\"SETTING_KEY_CYCLE_RULE\",\"value\":\"USA_60_7\"}"));
        assertTrue(sent, sent.contains("{\"key\":\"SETTING_KM_OR_MILE\",\"value\":\"KM\"}"));
        assertTrue(sent, sent.contains("{\"key\":\"SETTING_MAP_MODE\",\"value\":\"1\"}"));
    }

    @Test
    public void settingsFromTheMenuSaveAndReturnToTheDashboard() {
        startAtDashboard();
        menu(R.id.menu_settings);
        waitFor(SettingsFragment.class);
        click(R.id.btn_exceptions);
        choose("30-minute");
        // android.R.id.button1 is the dialog's positive button, which confirms the exception
        // choice.
        press(android.R.id.button1);
        // Dark mode off is expected in the body as SETTING_KEY_DARK_MODE with value "0".
        click(R.id.dark_mode_off);
        click(R.id.btn_finish);
        waitFor(DrivingFragment.class);

        PreferencesHelper prefs = new PreferencesHelper(activity);
        assertTrue(prefs.getLastExceptions().contains(ExceptionTypes.Minutes30));
        assertTrue(RulesHolder.getInstance().getExceptionTypes().contains(ExceptionTypes.Minutes30));
        String sent = backend.received("POST", "settings").get(0);
        assertTrue(sent, sent.contains("{\"key\":\"SETTING_KEY_EXCEPTION_TYPES\",\"value\":\"Minutes30\"}"));
        assertTrue(sent, sent.contains("{\"key\":\"SETTING_KEY_DARK_MODE\",\"value\":\"0\"}"));
    }

    /** The stand-in's driver who must use an ELD, in his Truck 11 with its Simma box. */
    public static class EldPairing extends DriverFlowTest {
        @After
        public void disableEld() {
            // sIsEldEnabled is static, so without this reset the next test would start with the
            // ELD already enabled.
            EldService.sIsEldEnabled = false;
        }

        /** The adapter's discovery reports a device nearby. */
        private static void found(BluetoothAdapter adapter, String address, String name) {
            // getRemoteDevice gives a device for the address; its name is set on the shadow, as
            // discovery would report it.
            BluetoothDevice device = adapter.getRemoteDevice(address);
            Shadows.shadowOf(device).setName(name);
            // The RSSI extra is put as a short, the type Android uses for EXTRA_RSSI.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        }

        @Test
        public void aScannedEldIsPickedSavedAndStarted() {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The adapter is enabled before sign-in so the scan can run on setup rules.
            Shadows.shadowOf(adapter).setEnabled(true);
            startDriver("both", "both1");
            click(R.id.btn_accept);
            waitFor(SetupRulesFragment.class);
            assertTrue(activity.findViewById(R.id.scanDevice).isShown());
            click(R.id.scanDevice);
            // A protocol is chosen first, from exactly J1939 and OBD2 in that order.
            assertEquals(Arrays.asList("J1939", "OBD2"), items());
            choose("J1939");
            found(adapter, "00:11:22:33:44:01", "ELD 4401");
            found(adapter, "00:11:22:33:44:02", "ELD 4402");
            found(adapter, "00:11:22:33:44:03", "Headset");
            // Runs main-looper tasks posted for the next 15 seconds, so a timed end of the scan
            // happens before the list is read.
            ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(15));
            List<String> listed = items();
            // Three devices were found but only two are listed; the headset is left out.
            assertEquals(listed.toString(), 2, listed.size());
            // Both entries are checked by prefix, so the test does not depend on the order the two
            // are listed.
            assertTrue(listed.get(0).startsWith("ELD 440") && listed.get(1).startsWith("ELD 440"));
            choose("ELD 4402");

            assertEquals("00:11:22:33:44:02", EldService.getDeviceAddress(activity));
            // The protocol picked before the scan is stored as the active protocol.
            assertEquals("J1939", new PreferencesHelper(activity).getActiveProtocol().name());
            assertTrue(EldService.sIsEldEnabled);
            List<String> started = new ArrayList<>();
            // Drains every service start the app queued and keeps each component's class name.
            for (Intent i; (i = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                started.add(i.getComponent().getClassName());
            }
            assertTrue(started.toString(), started.contains(EldService.class.getName()));
            // The setup screen shows the saved address in txt_eld.
            assertEquals("00:11:22:33:44:02", text(activity.getCurrentFragment().getView(), R.id.txt_eld));
        }
    }
}
