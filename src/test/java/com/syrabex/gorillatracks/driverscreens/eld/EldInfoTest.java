/*
 * Drives the ELD info screen in Robolectric for a driver whose IOSiX device is the test's iosix
 * device. Each test opens the screen through openEldInfo. There the driver starts, the device is
 * added at a fixed address with firmware "5", and the ELD is started with the IOSIX protocol. The
 * menu item is pressed once EldService reports CONNECTED. One test feeds a data record and checks
 * the live values, their state labels and the mailed connection log; the other walks the firmware
 * offer through to the device's new version. The helpers read the screen's TextViews and the
 * latest dialog's message.
 */
package com.syrabex.gorillatracks.driverscreens.eld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.app.fleetlocate.R;
import com.iosix.eldblelib.EldDataRecord;
import com.iosix.eldblelib.EldEngineStates;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatracks.services.eld.EldDriverTest;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.util.ContextInitializer;

/**
 * The ELD info screen (menu eld_info) of a driver whose truck has an IOSiX ELD, connected as
 * SetupRulesFragment connects it.
 */
public class EldInfoTest extends EldDriverTest {
    private static final String ADDRESS = "00:11:22:33:44:AA";

    @Test
    public void liveValuesShowWithTheirFreshnessAndTheConnectionLogIsMailed() throws Exception {
        EldInfoFragment screen = openEldInfo();
        // nothing has come from the device yet when the screen checks its values (every 15 s)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // After 15 s of main-looper time with no data, the screen's check marks speed as in error.
        assertEquals(activity.getString(R.string.eld_info_state_error), text(R.id.txt_speed_state));

        // standing (a moving truck brings up the dashboard instead)
        await("live values", () -> iosix.deliver(new EldDataRecord(EldEngineStates.ENGINE_ON, 0, 160934.4, 5000.2,
                "1FUJGLDR12LM12345", 41.8781, -87.6298, 90)) && text(R.id.txt_odometer).equals("100000.0"));
        // The odometer of 160934.4 km shows as 100000.0, that is 160934.4 ÷ 1.609344. Each check
        // of the wait above delivers the record again and reads the odometer only when deliver
        // returns true. Speed 0 keeps the truck standing.
        assertEquals("0.0", text(R.id.txt_speed));
        assertEquals("5000.2", text(R.id.txt_engine_hours));
        // Once values have arrived, the state labels turn from error to ok.
        assertEquals(activity.getString(R.string.eld_info_state_ok), text(R.id.txt_speed_state));
        assertEquals(activity.getString(R.string.eld_info_state_ok), text(R.id.txt_odometer_state));

        // a device's storage is mounted when the logger starts with the app
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Resetting logback and running autoConfig again makes the logger start as it would with
        // the app, now that storage reads as mounted.
        LoggerContext logging = (LoggerContext) LoggerFactory.getILoggerFactory();
        logging.reset();
        new ContextInitializer(logging).autoConfig();
        // The log button writes the device's details to the connection log and starts a share
        // chooser.
        screen.getView().findViewById(R.id.logButton).performClick();
        // the connection log that the logger keeps in the app's external files, the device's details last
        File log = new File(Environment.getExternalStorageDirectory(), "Android/data/" + app.getPackageName()
                + "/files/connection-log.log");
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Model : " + android.os.Build.MODEL));
        // The chooser wraps the actual send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The log is shared by a content URI, not by a file path.
        assertEquals("content", files.get(0).getScheme());
        assertTrue(files.get(0).getPath().endsWith("connection-log.log"));
    }

    @Test
    public void aNewerFirmwareIsOfferedAndSentToTheDevice() throws Exception {
        openEldInfo();
        // The screen shows the version the device was added with.
        assertEquals(activity.getString(R.string.version) + " 5", text(R.id.firmwareVersion));

        // the backend knows version 7 for the device model the app asks about
        activity.findViewById(R.id.updateFirmware).performClick();
        // The offer is told apart from other dialogs by its message text.
        await("the offer", () -> dialogShowing() && activity.getString(R.string.update_confirmation_msg).equals(message()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        await("the update", () -> dialogShowing() && activity.getString(R.string.firmware_updated_msg).equals(message()));
        // The device now reports the new version.
        assertEquals("7", iosix.GetFirmwareVersion());
        // after the update the app lets the ELD go, to be picked again
        assertNull(EldService.getDeviceAddress(app));
    }

    /**
     * The device is added before startEld so the connection can find it at ADDRESS; the menu is
     * pressed only after CONNECTED, and the screen is returned once its view exists.
     */
    private EldInfoFragment openEldInfo() throws Exception {
        startDriver();
        iosix.addDevice(ADDRESS, "5");
        startEld(InterfaceProtocol.IOSIX, ADDRESS);
        await("connected", () -> EldService.getLastStatus(app) == EldStatus.CONNECTED);
        activity.findViewById(R.id.menu_eld_info).performClick();
        await("the screen", () -> activity.getCurrentFragment() instanceof EldInfoFragment
                && activity.getCurrentFragment().getView() != null);
        return (EldInfoFragment) activity.getCurrentFragment();
    }

    /**
     * Looks the id up in the current fragment's view; the assertion fails with a named message if
     * the view is missing or is not a TextView.
     */
    private String text(int id) {
        View view = activity.getCurrentFragment().getView().findViewById(id);
        assertTrue("the ELD info screen", view instanceof TextView);
        return ((TextView) view).getText().toString();
    }

    private static boolean dialogShowing() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    /**
     * Returns null when the latest dialog has no standard message view; callers call equals on the
     * expected string, so null simply fails to match.
     */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Shorthand for VendorEldTest.await, which the other ELD test classes call directly.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        com.syrabex.gorillatracks.services.eld.VendorEldTest.await(what, condition);
    }
}
