package com.syrabex.gorillatracks.driverscreens.driving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.DriverActivity;

import org.junit.Test;

import java.io.IOException;
import java.util.ArrayList;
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
        activity.findViewById(R.id.btn_alerts_main).performClick();
        waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.tabcontent) instanceof AlertsFragment);

        ListView list = (ListView) activity.findViewById(R.id.list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_alert)).getText().toString());
        }
        assertEquals(badge, String.valueOf(shown.size()));
        assertTrue(shown.contains(activity.getString(R.string.toast_cycle_violation)));
    }
}
