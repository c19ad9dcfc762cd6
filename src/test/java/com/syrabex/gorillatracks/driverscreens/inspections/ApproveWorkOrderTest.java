/*
 * Tests the approve-work-order dialog that opens over the DVIR screen. standInData rewrites the
 * data so work order 5 is COMPLETED and its Brakes failure carries the photo brakes.jpg. The first
 * test opens the dialog, views the failed section's photos and the PDF report, enters a note and
 * accepts. It then checks the approveRejectWorkorder body. The second accepts while the backend is
 * offline and expects an error toast and no crash. approveDialog finds the dialog among the
 * activity's fragments.
 */
package com.syrabex.gorillatracks.driverscreens.inspections;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.driverscreens.DriverJobTest;
import com.syrabex.gorillatracks.driverscreens.inspections.dialogs.ApproveWorkOrderDialog;
import com.syrabex.gorillatracks.services.FilesHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7, job 5: approving a completed work order of the driver's vehicle. */
public class ApproveWorkOrderTest extends DriverJobTest {

    @Override
    protected String standInData(String json) {
        // Both replacements match exact text, and replace changes nothing where the text is not
        // found. The section is renamed to the code CAB_SERVICE_BRAKES.
        return super.standInData(json).replace("{\"id\": 5, \"type\": \"REPAIR\", \"state\": \"NOT_STARTED\"", "{\"id\": 5, \"type\": \"REPAIR\", \"state\": \"COMPLETED\"")
                .replace("\"sectionName\": \"Brakes\", \"info\": \"Squeal\", \"files\": []", "\"sectionName\": \"CAB_SERVICE_BRAKES\", "
                        + "\"info\": \"Squeal\", \"files\": [{\"fileName\": \"brakes.jpg\", \"fileType\": \"Image\", \"link\": \"/files/brakes.jpg\"}]");
    }

    @Test
    public void completedWorkOrderIsShownWithItsReportAndPhotosAndApproved() throws Exception {
        startAtDashboard();
        menu(R.id.menu_inspections_dvir);
        // Opening the DVIR screen brings up the dialog by itself; it is looked up on each pass, as
        // the fragment may not exist yet.
        waitUntil(() -> approveDialog() != null && approveDialog().isShowing());
        Dialog dialog = approveDialog();
        assertEquals("WORK ORDER #5", ((TextView) dialog.findViewById(R.id.txt_workorder_id)).getText().toString());
        assertEquals("Truck 10", ((TextView) dialog.findViewById(R.id.txt_car_id)).getText().toString());

        // the photos of the failed sections
        dialog.findViewById(R.id.txt_view_inspect_photoes).performClick();
        // The photo viewer is only recorded as started, so it is built from that intent.
        Intent photos = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowInspectionImagesActivity.class.getName(), photos.getComponent().getClassName());
        ShowInspectionImagesActivity viewer = Robolectric.buildActivity(ShowInspectionImagesActivity.class, photos).setup().get();
        // The title is the readable name of the CAB_SERVICE_BRAKES section.
        assertEquals("Service brakes and air pressure", viewer.getTitle().toString());
        // Showing the photo downloads it from the link in the data.
        waitUntil(() -> backend.received("GET", "files/brakes.jpg").size() == 1);

        // the report: downloaded, then offered to a PDF viewer
        dialog.findViewById(R.id.txt_view_inspect_report).performClick();
        Intent[] chooser = new Intent[1];
        // The chooser is started from the application context once the report is downloaded, so
        // the wait polls the app's shadow.
        waitUntil(() -> (chooser[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        Intent view = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", view.getType());
        File pdf = FilesHelper.getFileByName(app(), view.getData().getLastPathSegment());
        // ISO-8859-1 maps each byte to one char, so the file's first bytes can be compared with
        // the PDF header.
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));

        ((EditText) dialog.findViewById(R.id.edit_notes)).setText("looks good");
        // Accepting sends the decision with the typed notes as reason, then closes the dialog.
        dialog.findViewById(R.id.btn_accept).performClick();
        waitUntil(() -> backend.received("POST", "approveRejectWorkorder").size() == 1);
        JSONObject sent = json(backend.received("POST", "approveRejectWorkorder").get(0));
        assertEquals(5, sent.getLong("workOrderId"));
        assertTrue(sent.getBoolean("approve"));
        assertEquals("looks good", sent.getString("reason"));
        assertTrue(!dialog.isShowing());
    }

    /** A decision the server does not take (the device still online) is reported, and the app goes on. */
    @Test
    public void failedApprovalIsReported() {
        startAtDashboard();
        menu(R.id.menu_inspections_dvir);
        waitUntil(() -> approveDialog() != null && approveDialog().isShowing());
        View accept = approveDialog().findViewById(R.id.btn_accept);
        // Offline is set after the dialog has shown, so only the decision request fails.
        backend.setOffline(true);
        assertTrue(accept.isShown());
        accept.performClick();
        // Waits for either outcome, so a crash fails the next assertion with its text instead of
        // timing out.
        waitUntil(() -> ShadowToast.getLatestToast() != null || !crashes.isEmpty());
        assertEquals("[]", crashes.toString());
        assertEquals(app().getString(R.string.error), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the Dialog of the first ApproveWorkOrderDialog fragment, or null while none is
     * attached.
     */
    private Dialog approveDialog() {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ApproveWorkOrderDialog) return ((ApproveWorkOrderDialog) fragment).getDialog();
        }
        return null;
    }
}
