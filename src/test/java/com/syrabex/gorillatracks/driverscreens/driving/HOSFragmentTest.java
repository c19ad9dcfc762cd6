/*
 * Checks the HOS tab against a single signed log from yesterday held by the backend. The per-day
 * row, the totals and the hours left today are all read from that one log. The log lists its
 * entries as state, start minute and end minute.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.DriverActivity;

import org.junit.Test;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;

import backend.Backend;

/** Issue 5 job 9: the HOS screen shows the hours and miles per day and the totals of the stored logs. */
public class HOSFragmentTest extends DashboardTest {

    @Override
    protected Backend createBackend(int port) throws IOException {
        // yesterday: 5 h driving and 1 h on duty, 250 miles
        return backendWithLogs(port, signedLog(1, 250.0, "OFF_DUTY", 0, 600, "DRIVING", 600, 900,
                "ON_DUTY", 900, 960, "OFF_DUTY", 960, 1440));
    }

    @Test
    public void hosShowsHoursAndMilesPerDayAndTotals() {
        final DriverActivity activity = startDashboard();
        activity.findViewById(R.id.btn_tab_hos).performClick();
        waitUntil(() -> activity.getCurrentFragment() instanceof HOSFragment);

        ViewGroup days = (ViewGroup) activity.findViewById(R.id.lyt_by_day);
        // Only one row appears, because the backend holds one log and none of its days fall today.
        assertEquals(1, days.getChildCount());
        String[] weekDays = activity.getResources().getStringArray(R.array.day_of_week);
        // getValue runs Monday 1 to Sunday 7; taking it mod 7 makes Sunday 0, so the day_of_week
        // array is indexed from Sunday.
        assertEquals(weekDays[LocalDate.now(ZoneId.of("America/Chicago")).minusDays(1).getDayOfWeek().getValue() % 7],
                ((TextView) days.getChildAt(0).findViewById(R.id.txt_day)).getText().toString());
        // Driving 600 to 900 is 300 min and On Duty 900 to 960 is 60 min, giving 06:00; Off Duty
        // time is not counted.
        assertEquals("06:00", ((TextView) days.getChildAt(0).findViewById(R.id.txt_length_time)).getText().toString());
        assertEquals("250.0", ((TextView) days.getChildAt(0).findViewById(R.id.txt_length_miles)).getText().toString());
        assertEquals("06:00", text(activity, R.id.txt_total_hours));
        assertEquals("250.0", text(activity, R.id.txt_total_miles));
        // Under USA_70_8 the 70 h cycle less yesterday's 6 h leaves 64:00.
        assertEquals("64:00", text(activity, R.id.txt_available_today));
    }
}
