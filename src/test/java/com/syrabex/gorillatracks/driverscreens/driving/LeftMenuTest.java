/*
 * Checks that each item in the left menu opens the screen it stands for. Each item in a map is
 * clicked in turn, and the test waits until its fragment class is current. Feedback and rate are
 * checked through the intents they start. Log out is checked through the unsigned-logs warning it
 * shows. Last, the visible menu tree is walked, and its item ids must form the same set as the
 * items tried, once the items owned by another test are left out.
 */
package com.syrabex.gorillatracks.driverscreens.driving;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.fleetlocate.R;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.commonscreens.companyinfo.CompanyInfoFragment;
import com.syrabex.gorillatracks.commonscreens.policies.PoliciesListFragment;
import com.syrabex.gorillatracks.commonscreens.signature.SignatureFragment;
import com.syrabex.gorillatracks.driverscreens.confirmcar.ChangeVehicleFragment;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DailyLogsFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.InspectionsDOTFragment;
import com.syrabex.gorillatracks.driverscreens.inspections.InspectionsDVIRFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.SettingsFragment;
import com.syrabex.gorillatracks.driverscreens.vehicleinfo.VehicleInfoFragment;
import com.syrabex.gorillatracks.unidentifieddriver.UnIdentifiedLogsFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/** Issue 5 job 12: every item the driver's left menu shows opens its screen. */
public class LeftMenuTest extends DashboardTest {
    /** Items of the issue "Inspections, accident, fuel, documents", tested there. */
    private static final List<String> OTHERS = Arrays.asList("menu_accident", "menu_fuel", "menu_documents");

    @Test
    public void everyShownItemOpensItsScreen() {
        final DriverActivity activity = startDashboard();
        // LinkedHashMap keeps insertion order, so the clicks run in this order and end on the
        // driving screen.
        Map<Integer, Class<?>> screens = new LinkedHashMap<>();
        screens.put(R.id.menu_daily_logs, DailyLogsFragment.class);
        screens.put(R.id.menu_inspections_dot, InspectionsDOTFragment.class);
        screens.put(R.id.menu_inspections_dvir, InspectionsDVIRFragment.class);
        screens.put(R.id.menu_vehicle_info, VehicleInfoFragment.class);
        screens.put(R.id.menu_company_info, CompanyInfoFragment.class);
        screens.put(R.id.menu_change_vehicle, ChangeVehicleFragment.class);
        screens.put(R.id.menu_change_trailer, ChangeVehicleFragment.class); // truck 10 pulls trailer 20
        screens.put(R.id.menu_settings, SettingsFragment.class);
        screens.put(R.id.menu_signature, SignatureFragment.class);
        screens.put(R.id.menu_policy, PoliciesListFragment.class);
        screens.put(R.id.menu_unidentified_logs, UnIdentifiedLogsFragment.class);
        screens.put(R.id.menu_driving, DrivingFragment.class);
        List<String> expected = new ArrayList<>();
        for (Map.Entry<Integer, Class<?>> screen : screens.entrySet()) {
            // The entry name, such as "menu_daily_logs", is what collectShownItems records, so
            // both lists can be compared.
            expected.add(activity.getResources().getResourceEntryName(screen.getKey()));
            activity.findViewById(screen.getKey()).performClick();
            // Each wait tests its own entry, so a screen left from the previous click cannot
            // satisfy it.
            waitUntil(() -> screen.getValue().isInstance(activity.getCurrentFragment()));
        }

        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        activity.findViewById(R.id.menu_feedback).performClick();
        // getNextStartedActivity takes the started intent off the shadow's queue, so the rate
        // check below reads its own intent.
        Intent mail = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(activity.getString(R.string.feedback_email), mail.getDataString());
        activity.findViewById(R.id.menu_rate).performClick();
        assertEquals(activity.getString(R.string.rate_url), app.getNextStartedActivity().getDataString());
        // the fresh driver's logs are unsigned: log out tells so before anything else
        activity.findViewById(R.id.menu_log_out).performClick();
        // Both the dialog's visibility and its message are required, so an older dialog cannot
        // pass.
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing() && activity.getString(R.string.toast_logbook_violation)
                .equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        expected.addAll(Arrays.asList("menu_feedback", "menu_rate", "menu_log_out"));

        List<String> shown = new ArrayList<>();
        collectShownItems(activity.findViewById(R.id.view_left_menu), shown);
        // Items of OTHERS are dropped from the shown list only; expected never holds them.
        shown.removeAll(OTHERS);
        // Comparing TreeSets ignores order and duplicates, such as two ids with the same entry
        // name.
        assertEquals(new TreeSet<>(expected), new TreeSet<>(shown));
    }

    /**
     * Adds the entry name of every view id starting with "menu_" in the tree, depth first.
     */
    private static void collectShownItems(View view, List<String> shown) {
        // A GONE view hides its whole subtree, so nothing below it is added; only GONE is tested,
        // so INVISIBLE views still count.
        if (view.getVisibility() == View.GONE) {
            return;
        }
        // NO_ID is tested first because getResourceEntryName throws Resources.NotFoundException
        // for an id with no resource.
        if (view.getId() != View.NO_ID && view.getResources().getResourceEntryName(view.getId()).startsWith("menu_")) {
            shown.add(view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectShownItems(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
