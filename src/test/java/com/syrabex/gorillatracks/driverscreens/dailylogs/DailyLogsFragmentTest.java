package com.syrabex.gorillatracks.driverscreens.dailylogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.app.fleetlocate.R;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrabex.controldailylog.DailyLogChart;
import com.syrabex.controldailylog.data.Entry;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatracks.driverscreens.dailylogs.dialogs.DailyLogAnnotationDialog;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.AobrdEditMilesDialog;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.EldSignLocationDialog;
import com.syrabex.gorillatracks.driverscreens.setuprules.dialogs.DialogSignature;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

/** Issue 6, job 1: the daily logs list with its charts, sign and send, approve and reject a pending log. */
public class DailyLogsFragmentTest extends DriverScreenTest {
    @Rule
    public TestName name = new TestName();

    /** The driver has a signature stored on the server, except in the test of a driver without one. */
    @Override
    protected Backend createBackend(int port) throws IOException {
        JsonObject data = JsonParser.parseString(Backend.defaultData()).getAsJsonObject();
        if (!name.getMethodName().contains("WithoutSignature")) {
            data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("signatureLink", "/files/signature-1.png");
        }
        String day = "\"status\":\"INCOMPLETE\",\"cycleRule\":\"USA_70_8\",\"day\":\"" + LocalDate.now(ZoneId.of("America/Chicago")).minusDays(1);
        // the co-driver's own day, as her app sent it after assigning 10 to 12: off duty over the stretch
        String logs = "{\"idDriver\":4,\"idVehicle\":10," + day + "\",\"dailyLogEntries\":[{\"driverState\":\"OFF_DUTY\",\"startTime\":0,"
                + "\"endTime\":600},{\"driverState\":\"OFF_DUTY\",\"startTime\":600,\"endTime\":720},"
                + "{\"driverState\":\"OFF_DUTY\",\"startTime\":720,\"endTime\":1440}]}";
        if (name.getMethodName().startsWith("approved")) {
            // the driver's own day, as the app sent it before: on duty from 8 to 11
            logs += ",{\"idDriver\":1,\"idVehicle\":10," + day + "\",\"dailyLogEntries\":[{\"driverState\":\"OFF_DUTY\","
                    + "\"startTime\":0,\"endTime\":480},{\"driverState\":\"ON_DUTY\",\"startTime\":480,\"endTime\":660},"
                    + "{\"driverState\":\"OFF_DUTY\",\"startTime\":660,\"endTime\":1440}]}";
        }
        data.add("dailyLogs", JsonParser.parseString("[" + logs + "]"));
        if (name.getMethodName().startsWith("aobrd")) {
            data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("useAOBRD", true);
        }
        return new Backend(port, data.toString());
    }

    private ExpandableListView list() {
        return activity.findViewById(R.id.lst_dailylogs);
    }

    private int group(String day) {
        for (int i = 0; i < list().getExpandableListAdapter().getGroupCount(); i++) {
            if (((DailyLog) list().getExpandableListAdapter().getGroup(i)).getDay().equals(day)) {
                return i;
            }
        }
        throw new AssertionError("no log of " + day);
    }

    /** The list's header row of the log of the day. */
    private View header(String day) {
        return list().getExpandableListAdapter().getGroupView(group(day), false, null, list());
    }

    private View details(String day) {
        return list().getExpandableListAdapter().getChildView(group(day), 0, true, null, list());
    }

    private void confirm(String location) {
        View dialog = dialog(EldSignLocationDialog.class);
        ((EditText) dialog.findViewById(R.id.edit_location)).setText(location);
        dialog.findViewById(R.id.btn_confirm).performClick();
    }

    /** The co-driver hands a driving stretch of the day to the driver; the push tells the app. */
    private void pendingLogFromCoDriver(String day) throws Exception {
        asUser("codriver", "codriver1", "POST", "assignDailyLog", "{\"idDriver\":4,\"idVehicle\":10,\"day\":\"" + day
                + "\",\"cycleRule\":\"USA_70_8\",\"status\":\"PENDING\",\"dailyLogNotes\":[],\"dailyLogValues\":[],"
                + "\"dailyLogEntries\":[{\"driverId\":1,\"driverState\":\"DRIVING\",\"startTime\":600,\"endTime\":720,"
                + "\"assignerRole\":\"DRIVER\"}]}");
        push("2001");
        waitUntil(() -> pendingLog(day) != null);
    }

    /** The co-driver's day as the stand-in gives it back to her app once the driver has answered. */
    private String coDriverDay() throws Exception {
        JsonObject day = JsonParser.parseString(asUser("codriver", "codriver1", "GET", "reassignedLogs", null)).getAsJsonArray().get(0).getAsJsonObject();
        List<String> result = new ArrayList<>();
        for (JsonElement e : day.getAsJsonArray("dailyLogEntries")) {
            result.add(e.getAsJsonObject().get("driverState").getAsString() + " " + e.getAsJsonObject().get("startTime") + "-" + e.getAsJsonObject().get("endTime"));
        }
        return result.toString();
    }

    private static DailyLog pendingLog(String day) throws Exception {
        return DatabaseProvider.getInstance().getDailyLogDao().queryBuilder().where().eq("pending", true).and().eq("day", day).queryForFirst();
    }

    @Test
    public void logIsShownWithItsChartAndSignedAndSent() throws Exception {
        startDriver("driver", "driver1");
        String yesterday = day(1);
        entries(log(yesterday), DriverState.OffDuty, 0, 480, DriverState.Driving, 480, 900, DriverState.OffDuty, 900, 1440);

        menu(R.id.menu_daily_logs);
        List<Integer> points = new ArrayList<>();
        for (Entry e : ((DailyLogChart) details(yesterday).findViewById(R.id.chart)).getYValues()) {
            points.addAll(Arrays.asList(e.getXIndex(), (int) e.getVal()));
        }
        assertEquals(Arrays.asList(0, 4, 480, 4, 480, 2, 900, 2, 900, 4, 1440, 4), points);

        header(yesterday).findViewById(R.id.btn_send).performClick();
        confirm("Dallas, TX 75201");
        waitUntil(() -> log(yesterday).getExternalId() != null);
        JsonObject sent = JsonParser.parseString(backend.received("POST", "dailyLog").get(0)).getAsJsonObject();
        assertEquals(yesterday, sent.get("day").getAsString());
        assertEquals(480, sent.getAsJsonArray("dailyLogEntries").get(1).getAsJsonObject().get("startTime").getAsInt());
        assertEquals(View.GONE, header(yesterday).findViewById(R.id.btn_send).getVisibility());
    }

    /** A log kept without an ELD (AOBRD) is signed with the miles the driver confirms. */
    @Test
    public void aobrdLogIsSignedWithTheConfirmedMiles() throws Exception {
        startDriver("driver", "driver1");
        String yesterday = day(1);
        menu(R.id.menu_daily_logs);
        header(yesterday).findViewById(R.id.btn_send).performClick();
        View miles = dialog(AobrdEditMilesDialog.class);
        ((EditText) miles.findViewById(R.id.edit_miles)).setText("123.5");
        ((EditText) miles.findViewById(R.id.edit_location)).setText("Dallas, TX");
        miles.findViewById(R.id.btn_confirm).performClick();
        // the signing is confirmed without asking for the location again
        View confirmation = dialog(EldSignLocationDialog.class);
        assertEquals(View.GONE, confirmation.findViewById(R.id.lyt_location).getVisibility());
        confirmation.findViewById(R.id.btn_confirm).performClick();

        waitUntil(() -> log(yesterday).getExternalId() != null);
        JsonObject sent = JsonParser.parseString(backend.received("POST", "dailyLog").get(0)).getAsJsonObject();
        assertEquals(123.5, sent.get("editedMiles").getAsDouble(), 0.001);
        assertEquals("Dallas, TX", sent.get("logSigningLocation").getAsString());
    }

    /** Approving a co-driver's stretch makes the log the driver's to sign again, with an annotation; she is off duty over it. */
    @Test
    public void approvedPendingLogAsksForAnnotationAndSignatureWithoutSignature() throws Exception {
        startDriver("driver", "driver1");
        String yesterday = day(1);
        pendingLogFromCoDriver(yesterday);

        menu(R.id.menu_daily_logs);
        details(yesterday).findViewById(R.id.btn_approve).performClick();
        confirm("Dallas, TX 75201");
        waitUntil(() -> pendingLog(yesterday) == null);
        JsonObject approve = JsonParser.parseString(backend.received("POST", "pendingDailyLogs").get(0)).getAsJsonObject();
        assertTrue(approve.get("approve").getAsBoolean());
        DailyLog approved = log(yesterday);
        assertTrue(approved.getInvalidated());
        assertEquals("[OffDuty 0-480, OnDuty 480-600, Driving 600-720, OffDuty 720-1440]", states(yesterday).toString());
        // the co-driver's day keeps off duty over the stretch, with no gap
        assertEquals("[OFF_DUTY 0-600, OFF_DUTY 600-720, OFF_DUTY 720-1440]", coDriverDay());

        header(yesterday).findViewById(R.id.btn_send).performClick();
        confirm("Dallas, TX 75201");
        View annotation = dialog(DailyLogAnnotationDialog.class);
        ((EditText) annotation.findViewById(R.id.edit_annotation)).setText("Co-driver drove 10 to 12");
        annotation.findViewById(R.id.btn_confirm).performClick();
        // no signature is stored: the signature pad opens and nothing is sent yet
        dialog(DialogSignature.class);
        assertEquals("Co-driver drove 10 to 12", log(yesterday).getAnnotation());
        assertTrue(backend.received("POST", "dailyLog").isEmpty());
    }

    /** Rejecting deletes the pending log, syncs the driver's own logs again and gives the co-driver her stretch back. */
    @Test
    public void rejectedPendingLogIsDeletedAndTheLogsSynced() throws Exception {
        startDriver("driver", "driver1");
        String yesterday = day(1);
        pendingLogFromCoDriver(yesterday);
        int syncs = backend.received("GET", "dailyLog").size();

        menu(R.id.menu_daily_logs);
        details(yesterday).findViewById(R.id.btn_reject).performClick();
        View annotation = dialog(DailyLogAnnotationDialog.class);
        ((EditText) annotation.findViewById(R.id.edit_annotation)).setText("I was off duty");
        annotation.findViewById(R.id.btn_confirm).performClick();
        waitUntil(() -> pendingLog(yesterday) == null);
        assertFalse(JsonParser.parseString(backend.received("POST", "pendingDailyLogs").get(0)).getAsJsonObject().get("approve").getAsBoolean());
        waitUntil(() -> backend.received("GET", "dailyLog").size() > syncs);
        // the stretch is the co-driver's driving again
        assertEquals("[OFF_DUTY 0-600, DRIVING 600-720, OFF_DUTY 720-1440]", coDriverDay());
    }
}
