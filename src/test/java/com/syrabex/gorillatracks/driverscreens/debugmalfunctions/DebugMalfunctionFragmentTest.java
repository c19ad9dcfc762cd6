/*
 * Drives the malfunction debug screen inside DriverActivity and checks what its buttons store in
 * the signed-in driver's log for today. startDriver signs in and waits past the sync screen. The
 * fragment is then started directly rather than from a menu. Four taps go in: two that add the
 * same power compliance code, one that adds a power data diagnostic, and one that clears the
 * compliance code. The test then reads the stored log and its entries back from the database.
 */
package com.syrabex.gorillatracks.driverscreens.debugmalfunctions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DriverScreenTest;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Issue 6, job 6: the malfunction debug screen, started by DriverActivity, sets and clears codes. */
public class DebugMalfunctionFragmentTest extends DriverScreenTest {

    @Test
    public void codesAreSetAndClearedInTodaysLog() throws Exception {
        startDriver("driver", "driver1");
        activity.startFragment(new DebugMalfunctionFragment());
        // The buttons below are looked up through the activity, so the debug fragment has to be
        // the current one before any tap.
        waitUntil(() -> activity.getCurrentFragment() instanceof DebugMalfunctionFragment);

        activity.findViewById(R.id.btn_add_pcm).performClick();
        activity.findViewById(R.id.btn_add_pcm).performClick();
        activity.findViewById(R.id.btn_add_pdd).performClick();
        activity.findViewById(R.id.btn_clear_pcm).performClick();

        // day(0) is today by RulesHolder's calendar, and log returns the driver's own row, not a
        // pending one.
        DailyLog today = log(day(0));
        List<String> values = new ArrayList<>();
        for (DailyLogValue v : today.getValues()) {
            values.add(v.getType() + " " + v.getValue());
        }
        // a code already set is not set twice
        assertEquals("[ELD_MALFUNCTION_CODE " + EldMalfunctionCode.POWER_COMPLIANCE_MALFUNCTION.getCode()
                + ", ELD_MALFUNCTION_CODE " + EldMalfunctionCode.POWER_DATA_DIAGNOSTIC.getCode()
                + ", ELD_MALFUNCTION_CLEARED_CODE " + EldMalfunctionCode.POWER_COMPLIANCE_MALFUNCTION.getCode() + "]", values.toString());
        // Entries are copied before sorting by their natural order, so the last one is the latest
        // stretch of the day. Both event flags are expected on that entry.
        List<DailyLogEntry> entries = new ArrayList<>(today.getEntries());
        Collections.sort(entries);
        DailyLogEntry last = entries.get(entries.size() - 1);
        assertTrue(last.isMalfunctionEventOccurred());
        assertTrue(last.isDataDiagnosticEventOccurred());
    }
}
