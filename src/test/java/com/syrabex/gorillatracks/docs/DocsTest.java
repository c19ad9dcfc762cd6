/*
 * Tests the dashboard's documents screens for a signed-in driver, using the startDriver, menu, day
 * and pressAlertButton helpers of DriverScreenTest. Each test opens a screen by clicking a view
 * and waiting until the expected fragment is current. It then checks either the JSON body the
 * backend recorded for the send request, or the viewer intent the app started. For a viewer
 * intent, it also reads the file behind the intent's URI from external storage.
 */
package com.syrabex.gorillatracks.docs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.app.fleetlocate.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DriverScreenTest;
import com.syrabex.gorillatracks.driverscreens.inspections.InspectionsDOTEditFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.InspectionsSendByEmailFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.InspectionsSendByFaxFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.LogbooksFragment;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Issue 6, job 4: the dashboard's docs: logbooks, send logs, e-mail a DVIR, fax, the manual. */
public class DocsTest extends DriverScreenTest {

    /** The dashboard's docs button: incomplete logs are uploaded and the last documents fetched. */
    private void openDocs() {
        // The docs button lives on the driving screen, so the driving menu entry is opened first.
        menu(R.id.menu_driving);
        activity.findViewById(R.id.btn_docs).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof DocsFragment);
    }

    /**
     * Clicks the view, then waits until the current fragment is an instance of the given class.
     */
    private void open(int button, Class<?> screen) {
        activity.findViewById(button).performClick();
        waitUntil(() -> screen.isInstance(activity.getCurrentFragment()));
    }

    /** The text of the file a FileProvider URI of the app's external roots stands for. */
    private static String text(Uri uri) throws Exception {
        // Segment 0 names the provider root: external maps to external storage, and any other name
        // to the app's external files directory. The remaining segments are joined into the
        // relative path.
        List<String> path = uri.getPathSegments();
        File root = path.get(0).equals("external") ? Environment.getExternalStorageDirectory()
                : RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        File file = new File(root, TextUtils.join("/", path.subList(1, path.size())));
        // ISO-8859-1 maps each byte to one char, so binary PDF content reads without decoding
        // errors and %PDF or text markers can be searched.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    }

    private static Intent startedViewer() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The app may wrap the viewer in a chooser, so the inner EXTRA_INTENT is returned in that
        // case and the started intent otherwise.
        return Intent.ACTION_CHOOSER.equals(started.getAction()) ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    private static JsonObject body(String received) {
        return JsonParser.parseString(received).getAsJsonObject();
    }

    @Test
    public void logbooksListTheLastDocumentsAndOpenThePdf() throws Exception {
        startDriver("driver", "driver1");
        openDocs();
        // Opening the docs screen fetches the last documents once.
        assertEquals(1, backend.received("POST", "lastDocuments").size());

        open(R.id.lyt_daily_logs, LogbooksFragment.class);
        ExpandableListView list = activity.findViewById(R.id.list);
        // Group 0 of the logbooks list is today's day, as produced by day(0).
        assertEquals(day(0), list.getExpandableListAdapter().getGroup(0).toString());
        // getChildView builds the row of the first document, and clicking it starts a PDF viewer
        // on today's daily log.
        list.getExpandableListAdapter().getChildView(0, 0, true, null, list).performClick();
        Intent viewer = startedViewer();
        assertEquals("application/pdf", viewer.getType());
        assertTrue(text(viewer.getData()).contains("Daily log " + day(0)));
    }

    @Test
    public void logsAreSentToTheAuthorityWithTheNotation() throws Exception {
        startDriver("driver", "driver1");
        openDocs();
        open(R.id.lyt_sent_logs, InspectionsSendByEmailFragment.class);
        ((EditText) activity.findViewById(R.id.edit_email_subject)).setText("Roadside inspection 42");
        activity.findViewById(R.id.btn_send).performClick();

        // The FMCSA body carries the typed subject as outputFileComment, today's log day, and data
        // transfer option 1.
        waitUntil(() -> !backend.received("POST", "dailyLogs/sendLogsToFMCSA").isEmpty());
        JsonObject sent = body(backend.received("POST", "dailyLogs/sendLogsToFMCSA").get(0));
        assertEquals("Roadside inspection 42", sent.get("outputFileComment").getAsString());
        assertEquals(day(0), sent.getAsJsonObject("todayDailyLog").get("day").getAsString());
        assertEquals(1, sent.get("dataTransferOption").getAsInt());
    }

    /** Left before the server says transfers are in malfunction, the screen takes the answer on the next visit. */
    @Test
    public void sendLogsLeftBeforeTheServerReportsATransferMalfunction() throws Exception {
        // The user data is changed to carry an fmcsa object inside the edit, and the send screen
        // is opened and left inside the same edit. The next visit then reports a data-transfer
        // malfunction in RulesHolder's alerts.
        startDriver("driver", "driver1");
        openDocs();
        // the stand-in answers only once the driver has left the screen again
        backend.edit(data -> {
            data.getAsJsonArray("users").get(0).getAsJsonObject().add("fmcsa", JsonParser.parseString("{\"dtcmType\": 2}"));
            assertTrue(activity.findViewById(R.id.lyt_sent_logs).isShown());
            open(R.id.lyt_sent_logs, InspectionsSendByEmailFragment.class);
            activity.onBackPressed();
            waitUntil(() -> activity.getCurrentFragment() instanceof DocsFragment);
        });
        // The send-logs entry must still be shown after the first visit, so it can be opened a
        // second time.
        assertTrue(activity.findViewById(R.id.lyt_sent_logs).isShown());
        open(R.id.lyt_sent_logs, InspectionsSendByEmailFragment.class);
        waitUntil(() -> RulesHolder.getInstance().getAlertsForMalfunctions().containsKey(ViolationType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION));
    }

    /**
     * An address without @ gets an alert and no sendToEmail request; after the alert is dismissed,
     * a valid address sends with today's log.
     */
    @Test
    public void dvirIsEmailedOnlyToAValidAddress() throws Exception {
        startDriver("driver", "driver1");
        openDocs();
        open(R.id.btn_email_logs, InspectionsSendByEmailFragment.class);
        ((EditText) activity.findViewById(R.id.edit_email_subject)).setText("DVIR for the officer");
        ((EditText) activity.findViewById(R.id.edit_email)).setText("officer at dot");
        activity.findViewById(R.id.btn_send).performClick();
        pressAlertButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(backend.received("POST", "sendToEmail").isEmpty());

        ((EditText) activity.findViewById(R.id.edit_email)).setText("officer@dot.example");
        activity.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> !backend.received("POST", "sendToEmail").isEmpty());
        JsonObject sent = body(backend.received("POST", "sendToEmail").get(0));
        assertEquals("officer@dot.example", sent.get("email").getAsString());
        // The key is imcompleteDailyLog, spelled as the request uses it, and its day is today.
        assertEquals(day(0), sent.getAsJsonObject("imcompleteDailyLog").get("day").getAsString());
    }

    /** The roadside DOT hub faxes today's log. */
    @Test
    public void logIsFaxedFromTheRoadsideHub() throws Exception {
        // The fax is reached through the DOT inspections menu and a new inspection, not the docs
        // screen.
        startDriver("driver", "driver1");
        menu(R.id.menu_inspections_dot);
        open(R.id.btn_add_new, InspectionsDOTEditFragment.class);
        open(R.id.btn_fax_logs, InspectionsSendByFaxFragment.class);
        ((EditText) activity.findViewById(R.id.edit_fax)).setText("555-0199");
        activity.findViewById(R.id.btn_send).performClick();

        waitUntil(() -> !backend.received("POST", "sendToFax").isEmpty());
        JsonObject sent = body(backend.received("POST", "sendToFax").get(0));
        // The fax number is sent as typed, along with today's log under imcompleteDailyLog.
        assertEquals("555-0199", sent.get("fax").getAsString());
        assertEquals(day(0), sent.getAsJsonObject("imcompleteDailyLog").get("day").getAsString());
    }

    @Test
    public void manualIsCopiedOutAndOpened() throws Exception {
        startDriver("driver", "driver1");
        openDocs();
        // The manual button starts an ACTION_VIEW intent for a PDF whose path ends in
        // Manual&Card.pdf; the file behind it begins with %PDF.
        activity.findViewById(R.id.btn_instruction_manual).performClick();
        Intent viewer = startedViewer();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertTrue(viewer.getData().getPath().endsWith("Manual&Card.pdf"));
        assertTrue(text(viewer.getData()).startsWith("%PDF"));
    }

    /** A driver without a truck has no log for today; the DVIR e-mail still opens and sends. */
    @Test
    public void dvirEmailOpensWithoutTodaysLog() throws Exception {
        // codriver has no log for today, yet the DVIR e-mail screen opens and sends; the test only
        // waits for the sendToEmail request.
        startDriver("codriver", "codriver1");
        openDocs();
        open(R.id.btn_email_logs, InspectionsSendByEmailFragment.class);
        ((EditText) activity.findViewById(R.id.edit_email)).setText("officer@dot.example");
        ((EditText) activity.findViewById(R.id.edit_email_subject)).setText("DVIR");
        activity.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> !backend.received("POST", "sendToEmail").isEmpty());
    }
}
