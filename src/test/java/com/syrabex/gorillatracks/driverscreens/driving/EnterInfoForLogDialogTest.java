/*
 * Tests the duty-status dialog for a driver whose backend data enables the AG exemption, non-DOT
 * trips and the oil-field waiting exception, which brings extra modifier boxes into the dialog.
 * With personal use already in force, reopening Off Duty keeps the box ticked and turns the
 * confirm into a note that adds no entry. Ticking the modifier boxes in turn keeps the confirm a
 * status change, and the box ticked last is stored on the entry. Offline, the location field is
 * filled from the geocoder and saved as automatic. Each test signs in through the base class
 * helpers, then opens the driving screen from the menu before using the dialogs.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DailyLogNote;
import com.syrabex.gorillatracks.driverscreens.DriverJobTest;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DriverScreenTest;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.EnterInfoForLogDialog;
import com.syrabex.gorillatracks.services.position.PositionTrackerService;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

/** Issue 6, loose end: the duty-status dialog keeps a personal-use modifier already in force. */
public class EnterInfoForLogDialogTest extends DriverScreenTest {

    /**
     * The driver may use the AG exemption, may log non-DOT trips and has the oil-field waiting
     * exception among the settings.
     */
    @Override
    protected Backend createBackend(int port) throws IOException {
        // The default data is parsed so that only the first user's fields change.
        JsonObject data = JsonParser.parseString(Backend.defaultData()).getAsJsonObject();
        data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("agExemption", true);
        data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("nonDotTripEnabled", true);
        // The settings are a JSON array of key and value pairs; this one names the oil-field
        // exception type.
        data.getAsJsonArray("users").get(0).getAsJsonObject().add("settings", JsonParser.parseString(
                "[{\"key\": \"SETTING_KEY_EXCEPTION_TYPES\", \"value\": \"OilFieldException\"}]"));
        return new Backend(port, data.toString());
    }

    /** Signs the driver in and opens the driving screen. */
    private void startDriving() {
        // the dashboard binds the GPS tracking service once the duty status changes
        PositionTrackerService tracker = Robolectric.setupService(PositionTrackerService.class);
        // The bind of the dashboard is answered with the binder of this service, created before
        // any state change needs it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), PositionTrackerService.class), tracker.onBind(null));
        startDriver("driver", "driver1");
        menu(R.id.menu_driving);
    }

    /**
     * Taps Off Duty and returns the root view of the EnterInfoForLogDialog that opens.
     */
    private View offDutyDialog() {
        activity.findViewById(R.id.btn_state_off_duty).performClick();
        return dialog(EnterInfoForLogDialog.class);
    }

    private View onDutyDialog() {
        activity.findViewById(R.id.btn_state_on_duty).performClick();
        return dialog(EnterInfoForLogDialog.class);
    }

    /** Taps a checkbox of the dialog, which is shown. */
    private static void tick(View dialog, int id) {
        // Asserting that the box is shown makes the test fail on a hidden box instead of clicking
        // a view the driver cannot see.
        assertTrue(dialog.findViewById(id).isShown());
        dialog.findViewById(id).performClick();
    }

    private void confirm(View dialog, String note) {
        ((EditText) dialog.findViewById(R.id.edit_location)).setText("Dallas, TX");
        ((EditText) dialog.findViewById(R.id.edit_info)).setText(note);
        dialog.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> true);
    }

    @Test
    public void noteOnlyWhilePersonalUseStaysANote() throws Exception {
        startDriving();
        View first = offDutyDialog();
        ((CheckBox) first.findViewById(R.id.chk_personal_use)).setChecked(true);
        confirm(first, "Going home");
        // The next dialog reads the personal-use state, so the flag must be set in RulesHolder
        // before it opens.
        waitUntil(() -> RulesHolder.getInstance().getPC());

        View second = offDutyDialog();
        assertTrue(((CheckBox) second.findViewById(R.id.chk_personal_use)).isChecked());
        // Same state with personal use still ticked: the button reads as adding a note, not as a
        // status change.
        assertEquals(activity.getString(R.string.dialog_enter_info_btn_add_note_label), ((TextView) second.findViewById(R.id.btn_confirm)).getText().toString());
        // The entry count is taken before the second confirm, so the check below shows that the
        // confirm added none.
        int entries = log(day(0)).getEntries().size();
        confirm(second, "Fuel stop");

        DailyLog today = log(day(0));
        List<String> notes = new ArrayList<>();
        for (DailyLogNote n : today.getLogNotes()) {
            notes.add(n.getNote());
        }
        // The list is exactly "Fuel stop", so the first confirm, a real change of status, wrote no
        // note.
        assertEquals("[Fuel stop]", notes.toString());
        assertEquals(entries, today.getEntries().size());
        assertTrue(RulesHolder.getInstance().getPC());
    }

    @Test
    public void offDutyModifiersTickedInTurnStayAStatusChange() throws Exception {
        startDriving();
        View dialog = offDutyDialog();
        // The first box is ticked before the loop, so each loop step swaps the ticked box for
        // another.
        tick(dialog, R.id.chk_personal_use);
        // each box ticked unchecks the one ticked before: the box ticked last stays a change of status
        for (int box : new int[]{R.id.chk_ag_exemption, R.id.chk_oil_field_waiting, R.id.chk_personal_use}) {
            tick(dialog, box);
            assertEquals(activity.getString(R.string.dialog_enter_info_btn_confirm_label), ((TextView) dialog.findViewById(R.id.btn_confirm)).getText().toString());
        }
        confirm(dialog, "Going home");

        assertTrue(DashboardTest.lastEntryOfToday().getPersonalUse());
    }

    @Test
    public void yardMovesAndNonDotTickedInTurnStayAStatusChange() throws Exception {
        startDriving();
        // The driver goes On Duty first; the second On Duty dialog then stays a status change only
        // because of the ticked box.
        confirm(onDutyDialog(), "Loading");
        View dialog = onDutyDialog();
        tick(dialog, R.id.chk_yard_moves);
        // each box ticked unchecks the other one: yard moves or non-DOT stays a change of status
        for (int box : new int[]{R.id.chk_non_dot, R.id.chk_yard_moves}) {
            tick(dialog, box);
            assertEquals(activity.getString(R.string.dialog_enter_info_btn_confirm_label), ((TextView) dialog.findViewById(R.id.btn_confirm)).getText().toString());
        }
        confirm(dialog, "Moving the trailer");

        assertTrue(DashboardTest.lastEntryOfToday().getYardMoves());
    }

    @Test
    @Config(shadows = DriverJobTest.ShadowGeocoderService.class)
    public void offlineTheDialogShowsTheGeocodedLocation() throws Exception {
        startDriving();
        // the device stands at a GPS fix the geocoder knows, and has no network
        DriverJobTest.standOfflineAtKnownPlace(backend);

        View dialog = onDutyDialog();
        EditText location = dialog.findViewById(R.id.edit_location);
        // The field is already filled from the geocoder before the driver types anything.
        assertEquals("Dallas, TX", location.getText().toString());
        assertTrue(dialog.findViewById(R.id.btn_confirm).isShown());
        dialog.findViewById(R.id.btn_confirm).performClick();

        DailyLogEntry last = DashboardTest.lastEntryOfToday();
        // the geocoded location is saved as an automatic one
        assertEquals("[Dallas, TX, AUTO]", Arrays.asList(last.getLocation(), last.getLocationEntryType()).toString());
    }
}
