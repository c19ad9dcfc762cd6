/*
 * Drives the dashboard started by startDashboard through its duty-status buttons. The first test
 * confirms On Duty and checks the stored entry, the 14 h countdown and the selected button. It
 * then repeats On Duty to show that it adds a note and no entry, and reads the cycle tab and the
 * alerts list. The second test shows that backing out of the countdown to On Duty leaves the state
 * Driving. pressState is the shared step: it opens the info dialog for a button and returns it
 * once shown.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DailyLogNote;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.EnterInfoForLogDialog;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.SwitchToOnDutyDialog;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionsAnalyzer;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Issue 5 job 8: the driving dashboard, the duty-status switch and the tabs. */
public class DrivingFragmentTest extends DashboardTest {

    @Test
    public void dutySwitchWritesTodaysEntryOrANoteAndTheDashboardShowsIt() throws Exception {
        final DriverActivity activity = startDashboard();
        // a malfunction update, as MalfunctionsAnalyzer sends it, before the next state update; the
        // past days that the app filled in are unsigned
        activity.sendBroadcast(new Intent(MalfunctionsAnalyzer.ACTION_DATA_DIAGNOSTIC_EVENT));
        // The dialog comes up only after any Google Play services error dialog raised by the
        // location lookup has been closed.
        Dialog dialog = pressState(activity, R.id.btn_state_on_duty);
        ((EditText) dialog.findViewById(R.id.edit_location)).setText("Dallas, TX");
        ((EditText) dialog.findViewById(R.id.edit_info)).setText("Loading");
        dialog.findViewById(R.id.btn_confirm).performClick();
        // the on-duty window left, 14 h less the minute that may have passed
        waitUntil(() -> text(activity, R.id.txt_left_main).matches("14:00|13:5\\d"));

        // The entries are sorted first, so this is the latest entry even when the stored order
        // differs.
        DailyLogEntry last = lastEntryOfToday();
        assertEquals(DriverState.OnDuty, last.getDriverState());
        assertEquals("Dallas, TX", last.getLocation());
        assertEquals("Loading", last.getNote());
        assertTrue(activity.findViewById(R.id.btn_state_on_duty).isSelected());

        // the same state again only adds a note to today's log
        dialog = pressState(activity, R.id.btn_state_on_duty);
        ((EditText) dialog.findViewById(R.id.edit_location)).setText("Dallas, TX");
        ((EditText) dialog.findViewById(R.id.edit_info)).setText("Fuel stop");
        dialog.findViewById(R.id.btn_confirm).performClick();
        // With the same state, the text goes into a DailyLogNote tied to today's log and not into
        // a new entry.
        DailyLog today = RulesHolder.getInstance().getDailyLogForToday();
        List<DailyLogNote> notes = DatabaseProvider.getInstance().getDailyLogNoteDao().queryForEq("idDailyLog", today.getId());
        // The first confirm stored "Loading" on the entry itself, so the first note is the one
        // written by the second confirm.
        assertEquals("Fuel stop", notes.get(0).getNote());
        // The same id shows that the repeat wrote no new entry.
        assertEquals(last.getId(), lastEntryOfToday().getId());

        activity.findViewById(R.id.btn_tab_cycle).performClick();
        // The 70 h cycle less at most the minute spent On Duty gives 70:00 or 69:59.
        assertTrue(text(activity, R.id.txt_tab_left).matches("70:00|69:59"));
        assertEquals(activity.getString(R.string.remaining_cycle), text(activity, R.id.txt_tab_hint));

        // the alerts list names the unsigned past days that the app filled in
        assertEquals(activity.getString(R.string.toast_logbook_violation), alerts(activity).get(0));
    }

    @Test
    public void onDutyCountdownCancelledWithBackLeavesTheDriverDriving() throws Exception {
        final DriverActivity activity = startDashboard();
        // the ELD reports motion: the driver is Driving
        RulesHolder.getInstance().setCurrentState(DriverState.Driving);
        // Both the rules holder and the screen are set to Driving, so the later check covers each
        // of them.
        activity.updateState(DriverState.Driving);
        // the ELD reports the stop: the countdown to On Duty comes up
        SwitchToOnDutyDialog.create("Dallas, TX").show(activity.getSupportFragmentManager(), SwitchToOnDutyDialog.class.getName());
        // show() commits the fragment later, so its dialog exists only after the looper has run.
        waitUntil(() -> SwitchToOnDutyDialog.getInstance().getDialog() != null);
        Dialog countdown = SwitchToOnDutyDialog.getInstance().getDialog();
        assertTrue(countdown.isShowing());
        countdown.onBackPressed();
        // Running 90 s of main-looper time lets any scheduled countdown fire, so a switch it would
        // still make shows up in the checks below.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);

        assertFalse(countdown.isShowing());
        assertEquals(DriverState.Driving, RulesHolder.getInstance().getCurrentState());
        assertTrue(activity.findViewById(R.id.btn_state_driving).isSelected());
    }

    /**
     * Returns the shown dialog of the EnterInfoForLogDialog opened by the given state button.
     */
    private static Dialog pressState(DriverActivity activity, int button) {
        // An earlier dialog under the same tag must be gone first; otherwise the wait below could
        // return that old, closed dialog.
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentByTag(DrivingFragment.class.getName()) == null);
        activity.findViewById(button).performClick();
        // The one-element array lets the lambda hand out the fragment it found.
        final EnterInfoForLogDialog[] dialog = new EnterInfoForLogDialog[1];
        waitWithoutPlayServices(activity, () -> (dialog[0] = (EnterInfoForLogDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(DrivingFragment.class.getName())) != null && dialog[0].getDialog() != null);
        return dialog[0].getDialog();
    }
}
