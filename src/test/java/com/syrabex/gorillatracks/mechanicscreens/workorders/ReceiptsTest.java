/*
 * Runs order 6's scheduled-details screen through its receipt photos. takePhoto stands in for a
 * camera app: it gives IMAGE_CAPTURE a resolver, writes JPEG bytes to the app's temp image file,
 * delivers RESULT_OK, and polls receipts until the photo row counts one more. The first test
 * deletes one of two photos in ReceiptImageDetailsActivity, hands that screen's result back to the
 * mechanic activity, then submits and checks the POST and the stored order. The other two seed
 * order 6's files in the backend data and check the download, or only that opening the order
 * finishes.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.google.gson.JsonParser;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.MechanicActivity;
import com.syrabex.gorillatracks.mechanicscreens.MechanicTest;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.testing.ShadowFileImageDecoder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** Job 7: receipts taken with the camera, viewed and deleted, sent with the order, and downloaded. */
@Config(shadows = ShadowFileImageDecoder.class)
public class ReceiptsTest extends MechanicTest {

    @Test
    public void receiptsAreTakenDeletedAndSentWithTheOrder() throws Exception {
        useDataWithSignature(data -> { });
        MechanicActivity activity = openMechanic();
        openScheduledOrder(activity);
        takePhoto(activity);
        takePhoto(activity);
        // With two photos the row shows "+1": receipts counts the visible row as one and adds the
        // number after the plus, so 1 + 1 = 2.
        assertEquals("+1", ((TextView) activity.findViewById(R.id.imageCount)).getText().toString());

        activity.findViewById(R.id.lyt_photo).performClick();
        // peek leaves the started intent queued, so getNextStartedActivityForResult below can
        // still take it when the result is delivered.
        Intent shown = Shadows.shadowOf(activity).peekNextStartedActivityForResult().intent;
        ArrayList<String> names = shown.getStringArrayListExtra(WorkOrderScheduledDetailsFragment.IMAGE_LIST);
        // Row 0 is deleted below, so the name at index 1 is the one expected to survive in the
        // stored order.
        String kept = names.get(1);
        // Built from the very intent the app started, so the details screen gets the IMAGE_LIST
        // names.
        ReceiptImageDetailsActivity details = Robolectric.buildActivity(ReceiptImageDetailsActivity.class, shown).setup().get();
        clickRow(details.findViewById(R.id.receiptList), 0, R.id.btn_delete);
        details.onBackPressed();
        // Back press ends the details screen; its result code and intent are read off the shadow
        // and given to the mechanic activity as if the screen had returned.
        ShadowActivity result = Shadows.shadowOf(details);
        Shadows.shadowOf(activity).receiveResult(Shadows.shadowOf(activity).getNextStartedActivityForResult().intent,
                result.getResultCode(), result.getResultIntent());
        waitUntil(() -> true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deleteView).getVisibility());

        activity.findViewById(R.id.btn_submit).performClick();
        waitUntil(() -> shown(activity, WorkOrderScheduledFragment.class) && idle(activity));
        // One file, not two: the deleted photo is not sent.
        assertEquals(1, posted("workOrder", 0).getAsJsonArray("files").size());
        assertEquals("image/jpeg", posted("workOrder", 0).getAsJsonArray("files").get(0).getAsJsonObject()
                .get("contentType").getAsString());
        assertEquals(kept, DatabaseProvider.getInstance().getWorkOrderDao().queryForId(6L).getRecipeImage().get(0));
        // The thumbnail sits beside the full image, at its path with THUMB_JPG appended.
        assertTrue(new File(FilesHelper.getFileByName(activity, kept) + FilesHelper.THUMB_JPG).exists());
    }

    @Test
    public void receiptsOfTheOrderAreDownloaded() throws Exception {
        useDataWithSignature(data -> {
            // The link is relative; the stored name checked below is a local file name, not a URL.
            addFile(data, "r1.jpg");
            order(data, 6).add("files", JsonParser.parseString("[{\"fileName\": \"r1.jpg\", \"fileType\": \"Image\", \"link\": \"/files/r1.jpg\"}]"));
        });
        MechanicActivity activity = openMechanic();
        openScheduledOrder(activity);
        WorkOrder order = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(6L);
        String local = order.getRecipeImage().get(0);
        assertFalse(local.contains("http"));
        assertTrue(FilesHelper.getFileByName(activity, local).length() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyt_photo).getVisibility());
    }

    @Test
    public void aReceiptNotReadyYetLeavesNoProgress() throws Exception {
        useDataWithSignature(data -> {
            // r2.jpg is listed in the backend's files map and linked by an absolute URL on the
            // test backend's own port.
            data.add("files", JsonParser.parseString("{\"r2.jpg\": \"\"}"));
            order(data, 6).add("files", JsonParser.parseString("[{\"fileName\": \"r2.jpg\", \"fileType\": \"Image\", "
                    + "\"link\": \"http://127.0.0.1:" + backend.getPort() + "/files/r2.jpg\"}]"));
        });
        // No assertion follows: the test fails only if opening the order throws or its wait never
        // ends.
        MechanicActivity activity = openMechanic();
        openScheduledOrder(activity); // waits for the progress to go
    }

    /** The camera (a resolver for IMAGE_CAPTURE) writes its photo to the app's temp file and returns OK. */
    private static void takePhoto(MechanicActivity activity) throws Exception {
        // Robolectric's package manager resolves no activity for an intent unless one is added;
        // this gives the capture intent a target.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "camera.app";
        camera.activityInfo.name = "camera.app.Capture";
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Counted before the click, so the wait below stops at exactly one more receipt.
        int before = receipts(activity);
        activity.findViewById(R.id.btn_add_photo).performClick();
        Intent capture = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Written before the result arrives, as a camera would, since the null result below
        // carries no photo.
        Files.write(FilesHelper.getFullImageTempFile(activity).toPath(), jpeg());
        Shadows.shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        waitUntil(() -> receipts(activity) == before + 1);
    }

    /** Receipts the row shows: none, one with its delete button, or one more than the count. */
    private static int receipts(MechanicActivity activity) {
        if (activity.findViewById(R.id.lyt_photo).getVisibility() != View.VISIBLE) return 0;
        if (activity.findViewById(R.id.imageCount).getVisibility() != View.VISIBLE) return 1;
        // Example: "+2" gives substring "2", so 1 + 2 = 3 receipts.
        return 1 + Integer.parseInt(((TextView) activity.findViewById(R.id.imageCount)).getText().toString().substring(1));
    }
}
