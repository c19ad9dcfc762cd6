/*
 * Checks that driving records held on the IOSiX device become a single unidentified daily log. The
 * test signs the driver in, stores five periodic records in the EldManager, listens for progress
 * and starts the BLE ELD. It then waits for one POST to unidentifiedDriverLog, reads the stored
 * log and its entries back from the database, and waits for the unidentified-driving diagnostic on
 * today's daily log. Minutes in the expected entries count from midnight in the zone today()
 * picks.
 */
package com.syrabex.gorillatracks.services.eld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.iosix.eldblelib.EldCachedPeriodicRecord;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.database.DailyLogValueType;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLog;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLogEntry;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unidentified driving records: a driver signed in on the IOSiX truck (DriverActivity listens for
 * the finished sync), the ELD started as SetupRulesFragment starts it, and the device holding
 * records of a drive nobody was logged in for.
 */
public class UnidentifiedDrivingTest extends EldDriverTest {
    /**
     * Added to the EldManager before the ELD starts, and expected back as the posted eldAuthValue.
     */
    private static final String ADDRESS = "00:11:22:33:44:77";

    @Test
    public void recordsOfTheDeviceBecomeUnidentifiedLogsPostedToTheBackend() throws Exception {
        startDriver();
        // Vehicle 12 from EldDriverTest's backend data is the IOSiX truck, so the driver's
        // hardware key must be IOSIX.
        assertEquals(InterfaceProtocol.IOSIX.getValue(), Vehicle.getHardwareDeviceKey(app));

        // 40 minutes of driving today, ended 10 minutes ago (or soon after midnight), then a stop:
        // one record every 10 minutes
        iosix.addDevice(ADDRESS, "5");
        Calendar today = today();
        // Minutes since midnight less 50, never below 0: at 10:00 that is 600 - 50 = 550, so
        // records fall at minutes 550, 560, 570, 580 and 590, the last 10 minutes before now.
        int startMinute = Math.max(0, (int) (System.currentTimeMillis() - today.getTimeInMillis()) / 60000 - 50);
        long start = today.getTimeInMillis() / 1000 + startMinute * 60;
        // Five records 600 s apart; the first four carry 88 and the fifth 0, so driving runs from
        // startMinute to startMinute + 40, and the odometer grows by 16 per record.
        for (int i = 0; i <= 4; i++) {
            iosix.store(new EldCachedPeriodicRecord(i + 1, start + i * 600, 41.8781, -87.6298,
                    160000 + i * 16, 1500, 5000, i < 4 ? 88 : 0));
        }
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        // Registered before the ELD starts so no progress broadcast is missed; -1 marks a
        // broadcast without the progress extra.
        EldService.registerProgressReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress.add(intent.getIntExtra(EldService.EXTRA_PROGRESS, -1));
            }
        });
        startEld(InterfaceProtocol.IOSIX, ADDRESS);

        // Exactly one POST must arrive; a second would keep the size from equalling 1.
        VendorEldTest.await("the logs posted", () -> backend.received("POST", "unidentifiedDriverLog").size() == 1);
        String posted = backend.received("POST", "unidentifiedDriverLog").get(0);
        // The posted body must carry the device address as eldAuthValue; the body itself is the
        // failure message.
        assertTrue(posted, posted.contains("\"eldAuthValue\":\"" + ADDRESS + "\""));
        // The last progress reported must be 100.
        assertEquals(100, (int) progress.get(progress.size() - 1));

        List<UnIdentifiedDailyLog> logs = DatabaseProvider.getInstance().getUnIndentifiedDailyLogDao().queryForAll();
        assertEquals(1, logs.size());
        // off duty until the drive, the drive, off duty from the stop on
        List<UnIdentifiedDailyLogEntry> entries = DatabaseProvider.getInstance().getUnIdentifiedDailyLogEntryDao().queryForAll();
        // The regex drops the end minute of the last entry, which depends on when the log closes:
        // for startMinute 550, "[OffDuty 0-550, Driving 550-590, OffDuty 590-<end>]" becomes
        // "[OffDuty 0-550, Driving 550-590, OffDuty 590-".
        assertEquals("[OffDuty 0-" + startMinute + ", Driving " + startMinute + "-" + (startMinute + 40) + ", OffDuty "
                + (startMinute + 40) + "-", describe(entries).replaceAll("-[0-9]+]$", "-"));

        // the logs read back from the backend: 40 minutes of unidentified driving today
        VendorEldTest.await("the diagnostic", () -> hasValue(EldMalfunctionCode.UNIDENTIFIED_DRIVING_RECORD_DATA_DIAGNOSTIC));
        // The app must also remember that the diagnostic was reported.
        assertTrue(new PreferencesHelper(app).getIsReportedUnIdentifiedDiagnostics());
    }

    /** Midnight of today in the zone the app reads the device's times in. */
    private Calendar today() {
        String zone = new PreferencesHelper(app).getLastTimeZone();
        // A null or empty saved zone falls back to the default time zone.
        Calendar calendar = Calendar.getInstance(zone == null || zone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * One "state start-end" item per entry, in query order, comma-separated inside brackets.
     */
    private static String describe(List<UnIdentifiedDailyLogEntry> entries) {
        StringBuilder text = new StringBuilder();
        for (UnIdentifiedDailyLogEntry entry : entries) {
            text.append(text.length() == 0 ? "[" : ", ").append(entry.getmDriverState()).append(' ')
                    .append(entry.getmStartTime()).append('-').append(entry.getmEndTime());
        }
        return text.append(']').toString();
    }

    private static boolean hasValue(EldMalfunctionCode code) {
        try {
            for (DailyLogValue value : RulesHolder.getInstance().getDailyLogForToday().getValues()) {
                if (value.getType() == DailyLogValueType.ELD_MALFUNCTION_CODE && code.getCode().equals(value.getValue())) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
