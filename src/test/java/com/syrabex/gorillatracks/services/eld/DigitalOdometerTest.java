package com.syrabex.gorillatracks.services.eld;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.EditText;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import elddevice.ClassicEldDevice;
import elddevice.ClassicEldDevice.Bus;

/**
 * The digital odometer: a J1939 truck whose engine reports no odometer. The app waits 30 s for an
 * odometer source after the device's status, then asks the driver and sends the value to the
 * device, which counts on from it.
 */
public class DigitalOdometerTest extends EldDriverTest {
    private static final String ADDRESS = "00:11:22:33:44:99";
    /** J1939 sends all ones for a value it does not have. */
    private static final double NO_ODOMETER_KM = 0xFFFFFFFFL * 5 / 1000.0;

    private ClassicEldDevice mDevice;

    @Override
    protected int vehicleId() {
        return 10;
    }

    @After
    public void closeDevice() {
        mDevice.close();
    }

    @Test
    public void withoutAnOdometerTheDriverIsAskedAndTheValueGoesToTheDevice() throws Exception {
        startDriver();
        mDevice = new ClassicEldDevice(ADDRESS, Bus.J1939, 59);
        mDevice.setValues(0, NO_ODOMETER_KM, 5000.5, VendorEldTest.VIN);
        startClassicEld(InterfaceProtocol.J1939, ADDRESS);

        VendorEldTest.await("the odometer question", 70, () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.odometer_prompt_text) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.odometer_prompt_text)).setText("123456");
        dialog.findViewById(android.R.id.button1).performClick();
        assertEquals(123456, new PreferencesHelper(app).getLastOdometer(), 0.01);

        // 123456.0 miles in tenths
        VendorEldTest.await("the odometer command", () -> mDevice.received(0x2E, 0x00, 0x12, 0xD6, 0x80));
        VendorEldTest.await("the device's odometer", () -> Math.abs(EldService.getLastData(app).getOdometer() - 123456) < 0.1);
    }
}
