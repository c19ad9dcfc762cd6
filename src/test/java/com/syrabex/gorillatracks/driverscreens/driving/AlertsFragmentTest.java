package com.syrabex.gorillatracks.driverscreens.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.DriverActivity;

import org.junit.Test;

import java.io.IOException;
import java.util.List;

import backend.Backend;

/** Issue 5 job 10: the alerts button opens the list of what the rules produce. */
public class AlertsFragmentTest extends DashboardTest {

    @Override
    protected Backend createBackend(int port) throws IOException {
        // three days on duty around the clock: past the 70 h of the cycle
        return backendWithLogs(port, signedLog(3, 0, "ON_DUTY", 0, 1440), signedLog(2, 0, "ON_DUTY", 0, 1440),
                signedLog(1, 0, "ON_DUTY", 0, 1440));
    }

    @Test
    public void alertsListShowsWhatTheRulesProduce() {
        final DriverActivity activity = startDashboard();
        waitUntil(() -> activity.findViewById(R.id.txt_alerts_main).getVisibility() == View.VISIBLE);
        String badge = text(activity, R.id.txt_alerts_main);
        List<String> shown = alerts(activity);
        assertEquals(badge, String.valueOf(shown.size()));
        assertTrue(shown.contains(activity.getString(R.string.toast_cycle_violation)));
    }
}
