/*
 * Checks an inspection's photos and report from a new order. A photo added to order 5's first
 * condition is downloaded during sync. It is then shown as a single page with the condition's
 * text. Opening the report stores a PDF on the order and opens it through a chooser. From a
 * scheduled order whose report link is set directly in the database, opening the report requests
 * the file once.
 */
package com.syrabex.gorillatracks.mechanicscreens.workorders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrabex.gorillatrack.model.database.WorkOrder;
import com.syrabex.gorillatracks.MechanicActivity;
import com.syrabex.gorillatracks.mechanicscreens.MechanicTest;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import org.junit.Test;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

/** Job 8: the inspection's photos (downloaded at sync) and its report PDF, from a new order. */
public class PhotosReportTest extends MechanicTest {

    @Test
    public void photosArePagedAndTheReportIsStoredAndOpened() throws Exception {
        useData(data -> {
            // addFile serves brake.jpg from the backend at the link used below.
            addFile(data, "brake.jpg");
            JsonObject condition = order(data, 5).getAsJsonObject("inspection").getAsJsonArray("conditions").get(0).getAsJsonObject();
            condition.add("files", JsonParser.parseString("[{\"fileName\": \"brake.jpg\", \"fileType\": \"Image\", \"link\": \"/files/brake.jpg\"}]"));
        });
        MechanicActivity activity = openMechanic();
        // The photo must already be on disk once sync ends, before any screen is opened.
        assertTrue(FilesHelper.getFileByName(activity, "brake.jpg").length() > 0);
        ListView list = activity.findViewById(R.id.list_workorders);
        // Row 0 is order 5, whose inspection carries the photo.
        list.performItemClick(null, 0, 0);
        waitUntil(() -> shown(activity, WorkOrderNewDetailsFragment.class));

        activity.findViewById(R.id.txt_view_inspect_photoes).performClick();
        waitUntil(() -> shown(activity, ShowImagesFragment.class));
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out at 1080 by 1920 pixels. Only after this is the
        // page label looked for.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        waitUntil(() -> activity.findViewById(R.id.txt_page) != null);
        assertEquals("Squeal", ((TextView) activity.findViewById(R.id.txt_info)).getText().toString());
        // "1 of 1" in the string's format: one photo, and it is the first.
        assertEquals(activity.getString(R.string.txt_images_progress, 1, 1), ((TextView) activity.findViewById(R.id.txt_page)).getText().toString());

        activity.onBackPressed();
        waitUntil(() -> shown(activity, WorkOrderNewDetailsFragment.class));
        activity.findViewById(R.id.txt_view_inspect_report).performClick();
        // The PDF's file name is set on order 5 once it is stored. Idle makes sure the viewer
        // intent has been started.
        waitUntil(() -> DatabaseProvider.getInstance().getWorkOrderDao().queryForId(5L).getInspectionPdf() != null && idle(activity));
        WorkOrder order = DatabaseProvider.getInstance().getWorkOrderDao().queryForId(5L);
        File pdf = FilesHelper.getFileByName(activity, order.getInspectionPdf());
        // ISO-8859-1 maps each byte to one character, so the binary header can be compared as the
        // text "%PDF".
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        Intent chooser = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an intent whose type is application/pdf.
        assertEquals("application/pdf", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    }

    @Test
    public void aReportNotReadyYetFromAScheduledOrderLeavesNoProgress() throws Exception {
        useDataWithSignature(data -> data.add("files", JsonParser.parseString("{\"report.pdf\": \"\"}")));
        MechanicActivity activity = openMechanic();
        ExpandableListView list = menu(activity, R.id.menu_workorders_scheduled, WorkOrderScheduledFragment.class).getView().findViewById(R.id.list_orders);
        // The link is set after sync so that order 6 offers a report it has not downloaded.
        DatabaseProvider.getInstance().getWorkOrderDao().updateRaw("UPDATE workOrder SET inspectionPdfLink = '/files/report.pdf' WHERE id = 6");
        list.getExpandableListAdapter().getChildView(0, 0, true, null, list).performClick();
        waitUntil(() -> shown(activity, WorkOrderScheduledDetailsFragment.class) && idle(activity));
        assertTrue(activity.findViewById(R.id.txt_view_inspect_report).isShown());
        activity.findViewById(R.id.txt_view_inspect_report).performClick();
        // The test only requires a single GET for the file and an idle activity afterwards.
        waitUntil(() -> backend.received("GET", "files/report.pdf").size() == 1 && idle(activity));
    }
}
