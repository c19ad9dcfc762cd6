package com.syrabex.gorillatracks.driverscreens.driving;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.app.fleetlocate.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.DriverActivity;
import com.syrabex.gorillatracks.LoginActivity;
import com.syrabex.gorillatracks.driverscreens.confirmcar.ConfirmCarFragment;
import com.syrabex.gorillatracks.driverscreens.setuprules.SetupRulesFragment;
import com.syrabex.gorillatracks.services.position.PositionTrackerService;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.testing.AppTest;
import com.syrabex.gorillatracks.testing.WorkTesting;
import com.syrabex.gorillatracks.utils.CredentialsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.Backend;

/**
 * Base of the dashboard tests. A driver signs in; the start chain stores the user, the accepted
 * vehicle and the settings (Setup rules, finished without an ELD); then the app starts again as a
 * later start after the chain was passed, and DriverActivity opens the dashboard.
 */
public abstract class DashboardTest extends AppTest {
    protected ActivityController<LoginActivity> login;
    protected Intent driverIntent;
    protected ActivityController<DriverActivity> driver;
    private static final Map<DriverState, Integer> STATE_BUTTONS = new EnumMap<>(DriverState.class);

    static {
        STATE_BUTTONS.put(DriverState.OffDuty, R.id.btn_state_off_duty);
        STATE_BUTTONS.put(DriverState.OnDuty, R.id.btn_state_on_duty);
        STATE_BUTTONS.put(DriverState.Driving, R.id.btn_state_driving);
        STATE_BUTTONS.put(DriverState.SleepingBerth, R.id.btn_state_sleepting);
    }

    protected DriverActivity startDashboard() {
        Application app = RuntimeEnvironment.getApplication();
        WorkTesting.initWorkManager(app);
        // the system's part of bindService: the activity's bind reaches the app's own service
        Shadows.shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PositionTrackerService.class),
                Robolectric.buildService(PositionTrackerService.class).create().get().onBind(null));
        login = Robolectric.buildActivity(LoginActivity.class).setup();
        waitUntil(() -> login.get().findViewById(R.id.btn_login) != null);
        driverIntent = signIn(login.get(), "driver", "driver1");
        ActivityController<DriverActivity> first = Robolectric.buildActivity(DriverActivity.class, driverIntent).setup();
        waitUntil(() -> first.get().getCurrentFragment() instanceof ConfirmCarFragment);
        first.get().findViewById(R.id.btn_accept).performClick();
        waitUntil(() -> first.get().getCurrentFragment() instanceof SetupRulesFragment);
        first.get().findViewById(R.id.btn_finish).performClick();
        // no ELD paired: go on without one
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !backend.received("POST", "settings").isEmpty());
        new CredentialsHelper(app).markLoginPass();
        first.pause().stop().destroy();
        driver = Robolectric.buildActivity(DriverActivity.class, driverIntent).setup();
        final DriverActivity activity = driver.get();
        // the dashboard has loaded and shows the driver's state
        waitUntil(() -> activity.getCurrentFragment() instanceof BaseDrivingFragment
                && activity.findViewById(STATE_BUTTONS.get(RulesHolder.getInstance().getCurrentState())).isSelected());
        return activity;
    }

    /**
     * Waits until the condition holds. The device has no Google Play services: a location lookup
     * shows the dialog that says so, and the user closes it.
     */
    protected static void waitWithoutPlayServices(DriverActivity activity, Callable<Boolean> condition) {
        waitUntil(() -> {
            Fragment error = activity.getSupportFragmentManager().findFragmentByTag("GooglePlayServicesErrorDialog");
            Dialog dialog = error == null ? null : ((DialogFragment) error).getDialog();
            if (dialog != null && dialog.isShowing()) {
                dialog.cancel();
            }
            return condition.call();
        });
    }

    /** Opens the alerts list from the dashboard's button and returns the texts of its rows. */
    protected static List<String> alerts(DriverActivity activity) {
        assertTrue(activity.findViewById(R.id.btn_alerts_main).isShown());
        activity.findViewById(R.id.btn_alerts_main).performClick();
        waitUntil(() -> activity.getCurrentFragment().getChildFragmentManager().findFragmentById(R.id.tabcontent) instanceof AlertsFragment);
        ListView list = activity.findViewById(R.id.list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_alert)).getText().toString());
        }
        return shown;
    }

    /** The stand-in backend with these daily logs of the driver already held by the fleet. */
    protected static Backend backendWithLogs(int port, JsonObject... logs) throws IOException {
        JsonObject data = JsonParser.parseString(Backend.defaultData()).getAsJsonObject();
        JsonArray array = new JsonArray();
        for (JsonObject log : logs) {
            array.add(log);
        }
        data.add("dailyLogs", array);
        return new Backend(port, data.toString());
    }

    /** A signed log of the driver, days back from today in the company's time zone; entries as state, start, end. */
    protected static JsonObject signedLog(int daysBack, double miles, Object... entries) {
        JsonObject log = new JsonObject();
        log.addProperty("idDriver", 1);
        log.addProperty("day", LocalDate.now(ZoneId.of("America/Chicago")).minusDays(daysBack).toString());
        log.addProperty("status", "COMPLETE");
        log.addProperty("cycleRule", "USA_70_8");
        log.addProperty("idVehicle", 10);
        log.addProperty("distance", miles);
        JsonArray array = new JsonArray();
        for (int i = 0; i < entries.length; i += 3) {
            JsonObject entry = new JsonObject();
            entry.addProperty("driverState", (String) entries[i]);
            entry.addProperty("startTime", (Integer) entries[i + 1]);
            entry.addProperty("endTime", (Integer) entries[i + 2]);
            array.add(entry);
        }
        log.add("dailyLogEntries", array);
        return log;
    }

    /** Today's latest log entry, as stored. */
    protected static DailyLogEntry lastEntryOfToday() throws SQLException {
        List<DailyLogEntry> entries = new ArrayList<>(RulesHolder.getInstance().getDailyLogForToday().getEntries());
        Collections.sort(entries);
        return entries.get(entries.size() - 1);
    }

    protected static String text(DriverActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
