/*
 * Tests editing a past day's log: changing an entry's duty status and time range, editing the log
 * header, and reassigning an ELD driving entry to the co-driver. Each test fills yesterday's log
 * with entries given as state and minute ranges, opens it from the daily logs list, works the edit
 * fragments and dialogs, then checks the stored entries through states and log and the JSON the
 * backend recorded for the history or assignment calls. The helpers locate list views, open an
 * entry, save a range as sleeper berth and set a time picker; they act on the running activity, so
 * they are called only after startDriver.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.app.fleetlocate.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.driverscreens.dailylogs.dialogs.DailyLogEditAnnotationDialog;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

import backend.Backend;

/** Issue 6, job 2: a day's log opened from the list; edit an entry, edit the header, reassign to a co-driver. */
public class DailyLogEditTest extends DriverScreenTest {

    /** The co-driver shares the driver's truck. */
    @Override
    protected Backend createBackend(int port) throws IOException {
        // The default data is parsed and user 4 is added to the first vehicle's co-driver ids, so
        // the reassign dialog has a co-driver to offer.
        JsonObject data = JsonParser.parseString(Backend.defaultData()).getAsJsonObject();
        data.getAsJsonArray("vehicles").get(0).getAsJsonObject().getAsJsonArray("codriverIds").add(4);
        return new Backend(port, data.toString());
    }

    /**
     * Walks the expandable list's groups for the given day and builds either its header view or
     * its first child view from the adapter, so the views are made fresh rather than taken from
     * the screen; throws when no group has that day.
     */
    private View listChild(String day, boolean header) {
        ExpandableListView list = activity.findViewById(R.id.lst_dailylogs);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            if (((DailyLog) list.getExpandableListAdapter().getGroup(i)).getDay().equals(day)) {
                return header ? list.getExpandableListAdapter().getGroupView(i, false, null, list)
                        : list.getExpandableListAdapter().getChildView(i, 0, true, null, list);
            }
        }
        throw new AssertionError("no log of " + day);
    }

    /** Opens the day's log from the list and taps its entry row. */
    private View openEntry(String day, int row) {
        menu(R.id.menu_daily_logs);
        listChild(day, false).findViewById(R.id.view_clickable).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof DailyLogEditFragment);
        RecyclerView events = activity.findViewById(R.id.lst_events);
        // The event at the given adapter position is tapped, and its row view is returned so the
        // caller can find the entry's buttons in it.
        View item = events.findViewHolderForAdapterPosition(row).itemView;
        tap(events, item);
        return item;
    }

    @Test
    public void editedEntryRewritesTheDayAndSyncsTheHistory() throws Exception {
        startDriver("driver", "driver1");
        String yesterday = day(1);
        // Entries come as state, start minute, end minute: off duty 0 to 360 (06:00), on duty to
        // 420, driving to 900 and off duty to 1440, midnight.
        entries(log(yesterday), DriverState.OffDuty, 0, 360, DriverState.OnDuty, 360, 420, DriverState.Driving, 420, 900,
                DriverState.OffDuty, 900, 1440);

        // Row 1 is the on-duty entry, minutes 360 to 420.
        openEntry(yesterday, 1).findViewById(R.id.btn_edit).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof EditChartFragment);
        saveAsSleeper("Was in the berth, not on duty");

        waitUntil(() -> !backend.received("POST", "dailyLogHistory").isEmpty());
        // Only the edited entry changes state while every range stays, and the history upload
        // names the state SLEEPER_BERTH.
        assertEquals("[OffDuty 0-360, SleepingBerth 360-420, Driving 420-900, OffDuty 900-1440]", states(yesterday).toString());
        // The log's notes take the annotation text, not the text typed into the notes field.
        assertEquals("Was in the berth, not on duty", log(yesterday).getNotes());
        assertTrue(backend.received("POST", "dailyLogHistory").get(0).contains("SLEEPER_BERTH"));
    }

    /** Saves the edited range as Sleeper berth, with a location, notes and the given annotation. */
    private void saveAsSleeper(String annotationText) {
        assertTrue(activity.findViewById(R.id.btn_sleeper).isShown());
        activity.findViewById(R.id.btn_sleeper).performClick();
        ((EditText) activity.findViewById(R.id.edit_location)).setText("Dallas, TX");
        ((EditText) activity.findViewById(R.id.edit_notes)).setText("Rest in the berth");
        // Saving opens the annotation dialog; the edit is only applied once its confirm is
        // pressed.
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        View annotation = dialog(DailyLogEditAnnotationDialog.class);
        ((EditText) annotation.findViewById(R.id.edit_annotation)).setText(annotationText);
        annotation.findViewById(R.id.btn_confirm).performClick();
    }

    /** Sets the start or the end of the edited range to the full hour with its time picker. */
    private void pickTime(int field, int hour) {
        assertTrue(activity.findViewById(field).isShown());
        activity.findViewById(field).performClick();
        // The picker dialog is shown after the click, so it is polled for before use.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // The TimePicker is found by walking the dialog's view tree; the minute is set to 0, so
        // hour 2 gives minute 120.
        TimePicker time = timePicker(picker.getWindow().getDecorView());
        time.setHour(hour);
        time.setMinute(0);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A condition that is already true, used only to let the picked time settle before the
        // next step.
        waitUntil(() -> true);
    }

    /**
     * Depth-first: returns the view itself if it is a TimePicker, otherwise the first match among
     * its children in order, or null when none matches.
     */
    private static TimePicker timePicker(View view) {
        if (view instanceof TimePicker) return (TimePicker) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TimePicker found = timePicker(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** A range edited inside an entry splits it: the part before the range stays on the entry's vehicle. */
    @Test
    public void splitEntryKeepsItsVehicle() throws Exception {
        startDriver("driver", "driver1");
        String yesterday = day(1);
        DailyLog log = entries(log(yesterday), DriverState.OffDuty, 0, 600, DriverState.OnDuty, 600, 1440);
        for (DailyLogEntry e : log.getEntries()) {
            // The entry at minute 0 gets vehicle 10 and the on-duty entry gets 11, so the split
            // pieces' vehicles can be told apart.
            e.setmVehicleId(e.getStartTime() == 0 ? 10L : 11L);
            DatabaseProvider.getInstance().getDailyLogEntryDao().update(e);
        }

        View edit = openEntry(yesterday, 0).findViewById(R.id.btn_edit);
        assertTrue(edit.isShown());
        edit.performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof EditChartFragment);
        // 02:00 to 04:00 is minutes 120 to 240, inside the off-duty entry from 0 to 600.
        pickTime(R.id.edit_start, 2);
        pickTime(R.id.edit_end, 4);
        saveAsSleeper("Rested in the berth");

        waitUntil(() -> !backend.received("POST", "dailyLogHistory").isEmpty());
        // The off-duty entry splits into 0 to 120 and 240 to 600 around the new berth range, and
        // the piece starting at 0 keeps vehicle 10.
        assertEquals("[OffDuty 0-120, SleepingBerth 120-240, OffDuty 240-600, OnDuty 600-1440]", states(yesterday).toString());
        for (DailyLogEntry e : log(yesterday).getEntries()) {
            if (e.getStartTime() == 0) assertEquals(10L, (long) e.getmVehicleId());
        }
    }

    @Test
    public void editedHeaderIsStoredAndSynced() throws Exception {
        startDriver("driver", "driver1");
        String yesterday = day(1);
        menu(R.id.menu_daily_logs);
        // The header row's edit button opens the header form rather than an entry.
        listChild(yesterday, true).findViewById(R.id.btn_edit).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof EditInfoFragment);

        ((EditText) activity.findViewById(R.id.edit_carrier)).setText("Acme Haulers");
        ((EditText) activity.findViewById(R.id.edit_ship_docs)).setText("BOL 12345");
        ((EditText) activity.findViewById(R.id.edit_notes)).setText("Loaded at the yard");
        // The add button opens a trailer dialog; its positive button adds the typed name, which is
        // stored as the log's additional trailers.
        activity.findViewById(R.id.add_btn).performClick();
        waitUntil(() -> true);
        Dialog trailer = ShadowDialog.getLatestDialog();
        ((EditText) trailer.findViewById(R.id.traler_txt)).setText("Trailer 21");
        ((AlertDialog) trailer).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_save);

        waitUntil(() -> !backend.received("POST", "dailyLogHistory").isEmpty());
        DailyLog stored = log(yesterday);
        assertEquals("Acme Haulers", stored.getCarrierName());
        assertEquals("BOL 12345", stored.getShippingDocs());
        assertEquals("Trailer 21", stored.getmAdditionalTrailers());
        // Saving the header returns to the daily logs list and sends the carrier name in the
        // history upload.
        assertTrue(activity.getCurrentFragment() instanceof DailyLogsFragment);
        assertTrue(backend.received("POST", "dailyLogHistory").get(0).contains("Acme Haulers"));
    }

    @Test
    public void eldEntryIsReassignedToTheCoDriver() throws Exception {
        startDriver("driver", "driver1");
        String yesterday = day(1);
        DailyLog log = entries(log(yesterday), DriverState.OffDuty, 0, 600, DriverState.Driving, 600, 720, DriverState.OffDuty, 720, 1440);
        for (DailyLogEntry e : log.getEntries()) {
            // Only the driving entry, 600 to 720, is marked as from the ELD.
            e.setFromEld(e.getDriverState() == DriverState.Driving);
            DatabaseProvider.getInstance().getDailyLogEntryDao().update(e);
        }

        openEntry(yesterday, 1).findViewById(R.id.reassign_btn).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog offers the co-driver added in createBackend first; the positive button picks
        // it.
        assertEquals("Casey Codriver", choose.getListView().getAdapter().getItem(0).toString());
        choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitUntil(() -> !backend.received("POST", "assignDailyLog").isEmpty());
        JsonObject sent = JsonParser.parseString(backend.received("POST", "assignDailyLog").get(0)).getAsJsonObject();
        JsonObject entry = sent.getAsJsonArray("dailyLogEntries").get(0).getAsJsonObject();
        // The sent entry carries co-driver id 4 and its start minute 600.
        assertEquals(4, entry.get("driverId").getAsInt());
        assertEquals(600, entry.get("startTime").getAsInt());
        // Locally the reassigned range becomes off duty for this driver, and the change is then
        // synced as history.
        waitUntil(() -> states(yesterday).contains("OffDuty 600-720"));
        waitUntil(() -> !backend.received("POST", "dailyLogHistory").isEmpty());
    }
}
