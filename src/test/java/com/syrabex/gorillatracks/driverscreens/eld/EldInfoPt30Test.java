/*
 * Drives the ELD info screen in Robolectric for a driver on vehicle 13. That driver's PT30 tracker
 * is registered with TrackerService under a fixed address before the ELD is started with the PT30
 * protocol. Each test first runs openEldInfo, which waits for the CONNECTED status and for the
 * EldInfoFragment's view, then presses a button on that screen and waits for the app's answer. The
 * odometer test reads the result back from the tracker through a GetSystemVar request and from
 * PreferencesHelper. The firmware test checks the same DeviceInfo object the test registered.
 */
package com.syrabex.gorillatracks.driverscreens.eld;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.app.fleetlocate.R;
import com.pt.sdk.BaseStatus;
import com.pt.sdk.StatusHandler;
import com.pt.sdk.TrackerService;
import com.pt.sdk.request.GetSystemVar;
import com.pt.ws.DeviceInfo;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatracks.services.eld.EldDriverTest;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.eld.VendorEldTest;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The ELD info screen of a driver whose pickup has a PT30 tracker, connected as SetupRulesFragment
 * connects it: the odometer the tracker is told, and its firmware upgrade.
 */
public class EldInfoPt30Test extends EldDriverTest {
    /**
     * The Bluetooth address under which the tracker is registered and the ELD is started.
     */
    private static final String ADDRESS = "00:11:22:33:44:BB";
    /**
     * The same object is handed to TrackerService in openEldInfo, so the upgrade's effect on it
     * can be read from this field afterwards.
     */
    private final DeviceInfo mTracker = new DeviceInfo("PT-7", "PT30", "11", "2");

    @Override
    protected int vehicleId() {
        return 13;
    }

    @Test
    public void theOdometerTheDriverEntersIsWrittenToTheTracker() throws Exception {
        openEldInfo();
        activity.findViewById(R.id.updatePT30Odometer).performClick();
        // The prompt is taken only once it is both created and showing, since the click may open
        // it on a later pass.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.odometer_prompt_text)).setText("123456");
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // the tracker keeps the override odometer in kilometres; the dialog closes once it is written
        VendorEldTest.await("the write", () -> !dialog.isShowing());
        // 123456 entered in miles is 123456 × 1.609344 ≈ 198683.17 km, which the tracker reports
        // as "198683" for its OO variable.
        assertEquals("198683", trackerVariable("OO"));
        // The app's own offset keeps the figure as entered, unconverted, within 0.01.
        assertEquals(123456, new PreferencesHelper(app).getOBD2OdometerOffset(), 0.01);
    }

    @Test
    public void aNewerFirmwareIsUpgradedWithItsProgress() throws Exception {
        // Set before the screen opens, so the tracker service already knows of a release newer
        // than the tracker's when the firmware button is pressed.
        TrackerService.getInstance().setLatestFirmware("12");
        openEldInfo();
        activity.findViewById(R.id.updateFirmware).performClick();
        // The next step clicks an AlertDialog's positive button, so the wait also checks the
        // dialog's type.
        VendorEldTest.await("the offer", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The upgrade counts as done only when the success toast appears.
        VendorEldTest.await("the upgrade", () -> "Firmware updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The registered DeviceInfo now reports the version that was set as latest.
        assertEquals("12", mTracker.mvi);
    }

    /**
     * Order matters: the tracker is added before startEld so the connection can find it at
     * ADDRESS, and the menu is pressed only once EldService reports CONNECTED.
     */
    private void openEldInfo() throws Exception {
        startDriver();
        TrackerService.getInstance().addTracker(ADDRESS, mTracker, VendorEldTest.VIN);
        startEld(InterfaceProtocol.PT30, ADDRESS);
        VendorEldTest.await("connected", () -> EldService.getLastStatus(app) == EldStatus.CONNECTED);
        activity.findViewById(R.id.menu_eld_info).performClick();
        VendorEldTest.await("the screen", () -> activity.getCurrentFragment() instanceof EldInfoFragment
                && activity.getCurrentFragment().getView() != null);
    }

    /** Device side: what the tracker holds in one of its system variables. */
    private String trackerVariable(String name) throws Exception {
        // Carries the answer from the handler's callback to the waiting test thread.
        AtomicReference<Map<String, String>> values = new AtomicReference<>();
        TrackerService.getInstance().sendRequest(new GetSystemVar(name), new StatusHandler() {
            @Override
            public void onRecv(Context context, BaseStatus status) {
                values.set(status.getKV());
            }

            // An error leaves the reference null, so the wait below ends only with an answer.
            @Override
            public void onError(Context context) {
            }
        }, 0);
        VendorEldTest.await("the tracker's answer", () -> values.get() != null);
        // Returns null if the answer lacks the requested variable.
        return values.get().get(name);
    }
}
