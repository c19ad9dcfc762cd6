/*
 * Checks that ELD batch records written straight into the database become an unidentified driving
 * log once the app is told the batch sync is over. The log is uploaded, split into daily entries
 * stored locally, fetched back from the server off the main thread, and drawn as a chart. The
 * backend gives the first user vehicle 12, which every record also carries. The ELD address is
 * registered on the activity before any record is written. Expected minutes are computed in the
 * driver's last time zone rather than fixed, because the records are in UTC.
 */
package com.syrabex.gorillatracks.unidentifieddriver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.widget.ExpandableListView;

import com.app.fleetlocate.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrabex.controldailylog.DailyLogChart;
import com.syrabex.controldailylog.data.Entry;
import com.syrabex.gorillatrack.model.database.EldBatchData;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLogEntry;
import com.syrabex.gorillatracks.driverscreens.dailylogs.DriverScreenTest;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.Backend;

/** Issue 6, job 5: unidentified driving made from the ELD's batch data, uploaded and shown as charts. */
public class UnIdentifiedLogsTest extends DriverScreenTest {
    /**
     * Used both as the registered device address and as each record's auth value. The uploaded log
     * must echo it back.
     */
    private static final String ELD = "00:11:22:33:44:55";

    /** The driver's truck carries an IOSiX ELD. */
    @Override
    protected Backend createBackend(int port) throws IOException {
        JsonObject data = JsonParser.parseString(Backend.defaultData()).getAsJsonObject();
        // Matches the mVehicleId set on each record below.
        data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("vehicleId", 12);
        return new Backend(port, data.toString());
    }

    /** A batch record as the ELD service stores it: UTC date and time, speed and odometer. */
    private static void record(ZonedDateTime utc, double speed, double odometer) throws Exception {
        EldBatchData data = new EldBatchData();
        // Date and time are stored as separate UTC strings in these patterns. The expected values
        // below are converted to the driver's zone.
        data.setDate(utc.format(DateTimeFormatter.ofPattern("MM-dd-yyyy")));
        data.setTime(utc.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
        data.setLatMin(32.78);
        data.setLonMin(-96.8);
        data.setRoadSpeed(speed);
        data.setOdometer(odometer);
        // The engine values stay the same on every record; only speed and odometer vary.
        data.setEngineHours(100.0);
        data.setEnginSpeed(1200.0);
        data.setmVehicleId(12L);
        data.setmEldAuthValue(ELD);
        DatabaseProvider.getInstance().getEldBatchDataDao().create(data);
    }

    /**
     * Turns a UTC instant into minutes after local midnight in the saved last time zone, the unit
     * of startTime and endTime. For example, 15:00 UTC in a zone five hours behind is 10:00 local,
     * which gives 10 * 60 = 600.
     */
    private static int minute(ZonedDateTime utc) {
        LocalTime local = utc.withZoneSameInstant(ZoneId.of(new PreferencesHelper(RuntimeEnvironment.getApplication()).getLastTimeZone())).toLocalTime();
        return local.getHour() * 60 + local.getMinute();
    }

    @Test
    public void drivingWithoutADriverIsUploadedAndShownAsItsDaysChart() throws Exception {
        startDriver("driver", "driver1");
        EldService.setDeviceAddress(activity, ELD);
        // Two days back, at 15:00 UTC, so the records do not belong to today's log.
        ZonedDateTime start = LocalDate.now().minusDays(2).atTime(15, 0).atZone(ZoneOffset.UTC);
        // Speeds of 50 and 55 are followed by two zeros. This gives driving from start until the
        // first stopped record at +60 minutes. The odometer rises from 1000 to 1060 and then
        // holds.
        record(start, 50, 1000);
        record(start.plusMinutes(30), 55, 1030);
        record(start.plusMinutes(60), 0, 1060);
        record(start.plusMinutes(70), 0, 1060);
        // the ELD service tells the app that the batch sync is over
        activity.sendBroadcast(new Intent("com.app.fleetlocate.services.eld.ACTION_UNIDENTIFIED_DRIVER"));

        // The upload happens only after the broadcast is handled, so the test polls the backend.
        waitUntil(() -> !backend.received("POST", "unidentifiedDriverLog").isEmpty());
        // Driving ends at the first stopped record's minute, not at the last record's minute at
        // +70.
        int moving = minute(start);
        int stopped = minute(start.plusMinutes(60));
        // only the driving is uploaded, with the ELD it was recorded by
        JsonObject log = JsonParser.parseString(backend.received("POST", "unidentifiedDriverLog").get(0)).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(ELD, log.get("eldAuthValue").getAsString());
        JsonObject driving = log.getAsJsonArray("dailyLogEntries").get(0).getAsJsonObject();
        // startTime and endTime are appended as JSON elements, so the assertion holds only when
        // they are plain numbers.
        assertEquals("DRIVING " + moving + "-" + stopped, driving.get("driverState").getAsString() + " "
                + driving.get("startTime") + "-" + driving.get("endTime"));
        // The expected distance is the odometer change over the driving: 1060 - 1000 = 60.
        assertEquals(60.0, log.get("distance").getAsDouble(), 0.01);
        // after the stop the truck is off duty from the stop, not from midnight, to the end of the day
        List<String> entries = new ArrayList<>();
        // Each stored entry is turned into state and minute range, and the list is compared in the
        // order queryForAll returns it.
        for (UnIdentifiedDailyLogEntry e : DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().queryForAll()) {
            entries.add(e.getmDriverState() + " " + e.getmStartTime() + "-" + e.getmEndTime());
        }
        assertEquals(Arrays.asList("OffDuty 0-" + moving, "Driving " + moving + "-" + stopped, "OffDuty " + stopped + "-1440"), entries);

        // the server's copy is fetched back, off the main thread
        waitUntil(() -> DatabaseProvider.getInstance().getUnIndentifiedSyncedDailyLogDao().countOf() == 1);
        // Only log lines starting with the call message are checked, and each must end with a
        // thread name other than the main thread's. Lines in any other form are ignored.
        String mainThread = Looper.getMainLooper().getThread().getName();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UD_THREAD")) {
            if (item.msg.startsWith("Calling api service")) {
                assertFalse(item.msg, item.msg.endsWith(mainThread));
            }
        }

        // Opens the unidentified logs screen. One group is expected for the single day, and its
        // first child view holds the chart.
        menu(R.id.menu_unidentified_logs);
        ExpandableListView list = activity.findViewById(R.id.lst_dailylogs);
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        DailyLogChart chart = list.getExpandableListAdapter().getChildView(0, 0, true, null, list).findViewById(R.id.chart);
        // Each chart point is flattened into an x then y pair, so the expected list reads as a
        // step line. It starts at y 4 from x 0, drops to 2 at moving, returns to 4 at stopped and
        // ends at x 1440.
        List<Integer> points = new ArrayList<>();
        for (Entry e : chart.getYValues()) {
            points.addAll(Arrays.asList(e.getXIndex(), (int) e.getVal()));
        }
        assertEquals(Arrays.asList(0, 4, moving, 4, moving, 2, stopped, 2, stopped, 4, 1440, 4), points);
    }
}
