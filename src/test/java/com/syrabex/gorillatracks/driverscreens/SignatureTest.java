/*
 * Checks the driver's signature in two places, the menu's signature screen and the dialog that
 * setup rules opens. A successful save sends the drawing as image/png, stores a local file whose
 * URI goes into preferences, and returns to the dashboard. With the backend stopped, an upload
 * failure shows the no-server toast and hides the progress overlay. In every case, no exception
 * may reach a thread's default handler.
 */
package com.syrabex.gorillatracks.driverscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.app.fleetlocate.R;
import com.simplify.ink.InkView;
import com.syrabex.gorillatracks.commonscreens.signature.SignatureFragment;
import com.syrabex.gorillatracks.driverscreens.driving.DrivingFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.SetupRulesFragment;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;

/** Issue 5 job 7: the driver's signature from the menu. */
public class SignatureTest extends DriverFlowTest {

    /**
     * Leaves an unsaved stroke on the menu's signature screen, after tapping edit, for the tests
     * to save.
     */
    private void drawSignature() {
        startAtDashboard();
        menu(R.id.menu_signature);
        waitFor(SignatureFragment.class);
        click(R.id.btn_edit);
        sign((InkView) activity.findViewById(R.id.view_signature));
    }

    @Test
    public void drawnSignatureIsSavedAndSent() {
        drawSignature();
        click(R.id.btn_save);
        waitFor(DrivingFragment.class);

        // The upload carries image/png, while the local file is named signature..jpg. The test
        // pins both as they stand.
        String sent = backend.received("POST", "signature").get(0);
        assertTrue(sent, sent.contains("\"contentType\":\"image/png\""));
        String stored = new PreferencesHelper(activity).getCurrentSignature();
        File file = new File(URI.create(stored));
        assertEquals("signature..jpg", file.getName());
        assertTrue(file.length() > 0);
    }

    /** SignatureFragment: an upload the server does not take is reported, and the app goes on. */
    @Test
    public void failedUploadIsReported() {
        drawSignature();
        // The backend is stopped only after drawing, so just the upload fails.
        backend.stop();
        click(R.id.btn_save);
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.activity_driving_error_dialog_no_server_message), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, progress().getVisibility());
        // crashes collects uncaught exceptions from every thread through the handler the base
        // class sets, so "[]" means none.
        assertEquals("[]", crashes.toString());
    }

    /** DialogSignature (setup rules asking for the signature): a failed upload leaves the app running. */
    @Test
    public void failedUploadFromTheDialogLeavesTheAppRunning() {
        startDriver("driver", "driver1");
        click(R.id.btn_accept);
        waitFor(SetupRulesFragment.class);
        click(R.id.btn_finish);
        press(android.R.id.button1);
        View signature = dialog().getWindow().getDecorView();
        // The backend is stopped with the dialog already open, so only the confirm's upload meets
        // it.
        backend.stop();
        sign((InkView) signature.findViewById(R.id.view_signature));
        signature.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        // The local copy is still stored even though the upload failed.
        assertTrue(new PreferencesHelper(activity).getCurrentSignature().endsWith("/signature..jpg"));
        assertEquals("[]", crashes.toString());
    }
}
