/*
 * Tests the DVIR list and the inspection wizard it opens, for a driver who starts Off Duty.
 * addDvirWhileOffDuty opens the list and presses Add new, which asks for a duty status note before
 * opening the wizard. Confirming the note puts the driver on duty and logs an entry with the
 * note's location. The tests walk the wizard's pages with Next and Back, and check the odometer
 * and resolution checks, a defect with its note and photo, and the POST inspection body. Two more
 * tests cover cancelling the note dialog and which week-old DVIRs sending prunes.
 */
package com.syrabex.gorillatracks.driverscreens.inspections;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.InspectionFile;
import com.syrabex.gorillatrack.model.database.InspectionFileType;
import com.syrabex.gorillatrack.model.database.InspectionVehicleCondition;
import com.syrabex.gorillatrack.model.database.InspectionType;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatracks.driverscreens.DriverJobTest;
import com.syrabex.gorillatracks.services.FilesHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.utils.inspections.InspectionPagesHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 7, jobs 2 and 3: DVIR from the driver's menu, and the inspection wizard. */
public class InspectionsDVIRTest extends DriverJobTest {

    @Test
    public void dvirAddedOffDutyPutsTheDriverOnDutyAndIsSignedAndSent() throws Exception {
        startAtDashboard();
        assertEquals(DriverState.OffDuty, RulesHolder.getInstance().getCurrentState());
        // Adding the DVIR while off duty also fetches the work orders to approve, exactly once.
        addDvirWhileOffDuty();
        assertEquals(1, backend.received("GET", "workordersForApprove").size());
        assertEquals(DriverState.OnDuty, RulesHolder.getInstance().getCurrentState());
        DailyLogEntry onDuty = null;
        // Today's logs are scanned for the entry that has the note's location; the last match
        // wins, and a missing one makes the next line throw.
        for (DailyLog log : DatabaseProvider.getInstance().getDailyLogDao().queryForEq("day",
                DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar()))) {
            for (DailyLogEntry entry : log.getEntries()) {
                if ("Dallas, TX".equals(entry.getLocation())) onDuty = entry;
            }
        }
        assertEquals(DriverState.OnDuty, onDuty.getDriverState());
        assertEquals("pre-trip inspection", onDuty.getNote());
        // the server's extra sections for the Cab page
        assertEquals(1, backend.received("GET", "advancedInspection").size());
        ViewGroup page = (ViewGroup) activity.findViewById(R.id.lyt_page);
        // The server's extra section shows second from the end of the Cab page.
        assertEquals("MIRRORS", ((TextView) page.getChildAt(page.getChildCount() - 2).findViewById(R.id.txt_title)).getText());
        Inspection row = DatabaseProvider.getInstance().getInspectionDao().queryForAll().get(0);
        assertEquals(InspectionType.DVIR, row.getType());
        // A new DVIR starts as PRE_TRIP.
        assertEquals("PRE_TRIP", row.getDvirType());

        // resolved on the last page, then left with Back and confirmed
        ((EditText) activity.findViewById(R.id.edit_param_odometer)).setText("120500");
        // The footer with the resolution appears only on the last page.
        while (activity.findViewById(R.id.lyt_footer_params).getVisibility() != View.VISIBLE) {
            click(R.id.btn_next);
        }
        click(R.id.radio_param_acceptable_yes);
        // Back is pressed page by page until the first page's header shows; one more Back leaves,
        // and button1 confirms.
        while (activity.findViewById(R.id.lyt_header_params).getVisibility() != View.VISIBLE) {
            activity.onBackPressed();
            waitUntil(() -> true);
        }
        activity.onBackPressed();
        press(android.R.id.button1);
        waitFor(InspectionsDVIRFragment.class);
        // tapping the unsigned inspection reopens it where it was left
        ListView list = (ListView) activity.findViewById(R.id.list_inspections);
        // Tapping row 0 reopens the wizard with its saved values.
        list.getAdapter().getView(0, null, list).performClick();
        waitFor(InspectionsEditFragment.class);
        assertEquals("120500", ((EditText) activity.findViewById(R.id.edit_param_odometer)).getText().toString());
        activity.onBackPressed();
        press(android.R.id.button1);
        waitFor(InspectionsDVIRFragment.class);

        click(R.id.btn_sign_and_send);
        // Sending posts the inspection, whose body holds the parameters with a duration among
        // them, plus the condition list.
        waitUntil(() -> backend.received("POST", "inspection").size() == 1);
        JSONObject sent = json(backend.received("POST", "inspection").get(0)).getJSONObject("inspection");
        assertEquals("DVIR", sent.getString("type"));
        assertEquals("PRE_TRIP", sent.getString("prePost"));
        assertTrue(sent.getJSONObject("parameters").has("duration"));
        JSONArray conditions = sent.getJSONArray("conditions");
        JSONObject mirrors = null;
        for (int i = 0; i < conditions.length(); i++) {
            // The extra section is sent as Mirrors; if it is missing, mirrors stays null and the
            // assertion after the loop throws.
            if ("Mirrors".equals(conditions.getJSONObject(i).getString("sectionName"))) mirrors = conditions.getJSONObject(i);
        }
        assertTrue(mirrors.getBoolean("isAdv"));
        waitUntil(() -> progress().getVisibility() == View.GONE);
        DatabaseProvider.getInstance().getInspectionDao().refresh(row);
        assertTrue(row.isSigned());
    }

    @Test
    public void wizardStoresDefectsNotesAndPhotosAndSendsThem() throws Exception {
        startAtDashboard();
        installCamera();
        addDvirWhileOffDuty();
        EditText odometer = (EditText) activity.findViewById(R.id.edit_param_odometer);
        // Next with an empty odometer shows a dialog instead of moving on, and 0 is refused as
        // invalid.
        click(R.id.btn_next);
        assertEquals(app().getString(R.string.fragment_inspection_dialog_error_no_odometer_message), dialogMessage());
        odometer.setText("0");
        click(R.id.btn_next);
        assertEquals(app().getString(R.string.fragment_inspection_dialog_error_invalid_odometer_message), dialogMessage());
        odometer.setText("98765");
        ((RadioGroup) activity.findViewById(R.id.dvirType_RadioGroup)).check(R.id.postTrip_RadioButton);

        // a defect with a note and a photo in the first section
        View section = ((ViewGroup) activity.findViewById(R.id.lyt_page)).getChildAt(0);
        // The defect, note and photo go on the first section of the page, which the stored data
        // below shows is CAB_GAUGES.
        section.findViewById(R.id.lyt_btn_defect).performClick();
        ((EditText) section.findViewById(R.id.edit_info)).setText("cracked glass");
        section.findViewById(R.id.btn_add_photo).performClick();
        takePhoto(activity);
        // The photo is stored once its file row exists.
        waitUntil(() -> DatabaseProvider.getInstance().getInspectionFileDao().countOf() == 1);
        InspectionFile photo = DatabaseProvider.getInstance().getInspectionFileDao().queryForAll().get(0);
        assertEquals(InspectionFileType.Image, photo.getFileType());
        File jpg = FilesHelper.getFileByName(app(), photo.getFilename());
        assertTrue(jpg.length() > 0);
        // A thumbnail is written beside the photo, its name ending in THUMB_JPG.
        assertTrue(new File(jpg.getPath() + FilesHelper.THUMB_JPG).exists());
        // The child is fetched again, as the page may have been redrawn after the photo.
        assertEquals(View.VISIBLE, ((ViewGroup) activity.findViewById(R.id.lyt_page)).getChildAt(0)
                .findViewById(R.id.lyt_photo).getVisibility());

        while (activity.findViewById(R.id.lyt_footer_params).getVisibility() != View.VISIBLE) {
            click(R.id.btn_next);
        }
        // Next on the last page with no resolution shows a dialog.
        click(R.id.btn_next);
        assertEquals(app().getString(R.string.fragment_inspection_dialog_error_no_resolution_message), dialogMessage());
        click(R.id.radio_param_acceptable_no);
        // With a resolution chosen, Next finishes the wizard and returns to the list, and the row
        // ends up signed and sent.
        click(R.id.btn_next);
        waitFor(InspectionsDVIRFragment.class);

        Inspection row = DatabaseProvider.getInstance().getInspectionDao().queryForAll().get(0);
        assertTrue(row.isSigned());
        assertEquals("POST_TRIP", row.getDvirType());
        Map<String, String> params = InspectionPagesHelper.getParams(row);
        // Stored parameters keep odometr and acceptable as strings and add a distance.
        assertEquals("98765", params.get("odometr"));
        assertEquals("false", params.get("acceptable"));
        assertTrue(params.containsKey("distance"));
        InspectionVehicleCondition defect = DatabaseProvider.getInstance().getInspectionVehicleConditionDao()
                .queryForEq("sectionName", "CAB_GAUGES").get(0);
        assertTrue(defect.getIsFail());
        assertEquals("cracked glass", defect.getInfo());
        // The photo belongs to the defect's condition row.
        assertEquals(defect.getId(), DatabaseProvider.getInstance().getInspectionFileDao().queryForAll().get(0).getCondition().getId());

        JSONObject sent = json(backend.received("POST", "inspection").get(0));
        JSONArray files = sent.getJSONArray("files");
        assertEquals(photo.getFilename(), files.getJSONObject(0).getString("fileName"));
        assertEquals("image/jpeg", files.getJSONObject(0).getString("contentType"));
        // The first sent condition is the defect, with its photo's file name.
        JSONObject gauges = sent.getJSONObject("inspection").getJSONArray("conditions").getJSONObject(0);
        assertEquals("CAB_GAUGES", gauges.getString("sectionName"));
        assertTrue(gauges.getBoolean("fail"));
        assertEquals(photo.getFilename(), gauges.getJSONArray("files").getJSONObject(0).getString("fileName"));
        // The local photo is deleted once it has been sent.
        assertFalse(jpg.exists());
    }

    /** Cancelling the on-duty notes an Off Duty driver is asked for leaves Add new usable. */
    @Test
    public void cancellingTheOnDutyNotesLeavesAddNewEnabled() {
        startAtDashboard();
        assertEquals(DriverState.OffDuty, RulesHolder.getInstance().getCurrentState());
        menu(R.id.menu_inspections_dvir);
        waitFor(InspectionsDVIRFragment.class);
        waitUntil(() -> progress().getVisibility() == View.GONE);
        // The same view is checked again after the dialog closes.
        View addNew = activity.findViewById(R.id.btn_add_new);
        assertTrue(addNew.isShown());
        click(R.id.btn_add_new);
        Dialog notes = dialog();
        View cancel = notes.findViewById(R.id.btn_cancel);
        assertTrue(cancel.isShown());
        // Cancel closes the note dialog; Add new must still show and stay enabled.
        cancel.performClick();
        waitUntil(() -> true);
        assertFalse(notes.isShowing());
        assertTrue(addNew.isShown());
        assertTrue("Add new is disabled", addNew.isEnabled());
    }

    /** Sending prunes the DVIRs older than a week that were sent, not those never sent. */
    @Test
    public void sendingKeepsOldInspectionsThatWereNeverSent() throws Exception {
        startAtDashboard();
        // getCalendar gives the app's current day; nine days back is past the one-week limit.
        Calendar nineDaysAgo = RulesHolder.getInstance().getCalendar();
        nineDaysAgo.add(Calendar.DAY_OF_YEAR, -9);
        String day = DateFormatter.getFormattedDate(nineDaysAgo);
        User driver = RulesHolder.getInstance().getCurrentUser();
        // Both are nine-day-old DVIRs; the one built with "77" is the one the test treats as sent.
        Inspection sent = new Inspection(InspectionType.DVIR, day, 600L, driver, driver.getVehicle(), "77");
        Inspection unsent = new Inspection(InspectionType.DVIR, day, 660L, driver, driver.getVehicle());
        DatabaseProvider.getInstance().getInspectionDao().create(sent);
        DatabaseProvider.getInstance().getInspectionDao().create(unsent);
        menu(R.id.menu_inspections_dvir);
        waitFor(InspectionsDVIRFragment.class);
        // the screen's own request (work orders to approve) ends first: its progress covers the button
        waitUntil(() -> progress().getVisibility() == View.GONE);
        // Sending prunes: the sent one is deleted and the never-sent one stays.
        click(R.id.btn_sign_and_send);
        waitUntil(() -> progress().getVisibility() == View.GONE);
        assertNull(DatabaseProvider.getInstance().getInspectionDao().queryForId(sent.getId()));
        assertNotNull(DatabaseProvider.getInstance().getInspectionDao().queryForId(unsent.getId()));
    }

    /** Opens the DVIR list and adds one while off duty: the on-duty dialog first, then the wizard. */
    private void addDvirWhileOffDuty() {
        menu(R.id.menu_inspections_dvir);
        waitFor(InspectionsDVIRFragment.class);
        click(R.id.btn_add_new);
        Dialog dialog = dialog();
        // the inspection's own layout, titled for the on-duty note
        ArrayList<View> title = new ArrayList<>();
        // Exactly one shown view in the dialog carries the note title, which tells this dialog
        // apart.
        dialog.getWindow().getDecorView().findViewsWithText(title, "Duty status note", View.FIND_VIEWS_WITH_TEXT);
        assertTrue(title.size() == 1 && title.get(0).isShown());
        ((EditText) dialog.findViewById(R.id.edit_location)).setText("Dallas, TX");
        ((EditText) dialog.findViewById(R.id.edit_info)).setText("pre-trip inspection");
        // Confirming puts the driver on duty and opens the wizard.
        dialog.findViewById(R.id.btn_confirm).performClick();
        waitFor(InspectionsEditFragment.class);
    }
}
