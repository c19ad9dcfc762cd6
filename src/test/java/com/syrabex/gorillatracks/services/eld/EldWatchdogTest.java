package com.syrabex.gorillatracks.services.eld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.iosix.eldblelib.EldDataRecord;
import com.iosix.eldblelib.EldEngineStates;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.database.DailyLogValueType;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatracks.driverscreens.driving.dilaogs.TamperedDialog;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionsAnalyzer;
import com.syrabex.gorillatracks.services.rules.InterfaceProtocol;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import org.junit.Before;
import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The ELD's parameter watchdog and the malfunction analyzer, for a signed-in driver on the
 * dashboard's activity with an IOSiX ELD connected as SetupRulesFragment connects it.
 */
public class EldWatchdogTest extends EldDriverTest {
    private static final String ADDRESS = "00:11:22:33:44:88";

    private final List<Intent> mBroadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void connect() throws Exception {
        startDriver();
        IntentFilter filter = new IntentFilter(EldService.ACTION_ELD_TAMPERED_DIALOG);
        filter.addAction(MalfunctionsAnalyzer.ACTION_DATA_DIAGNOSTIC_EVENT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts.add(intent);
            }
        }, filter);
        iosix.addDevice(ADDRESS, "5");
        startEld(InterfaceProtocol.IOSIX, ADDRESS);
        VendorEldTest.await("connected", () -> EldService.getLastStatus(app) == EldStatus.CONNECTED);
    }

    @Test
    public void silenceMakesTheEldTamperedAndALostDeviceAsksForTheDialog() throws Exception {
        // the last message came two minutes ago: the watchdog's next round (every 10 s) sees it
        EldService.getEldApplicationInstance().setmLastMessageTime(System.currentTimeMillis() - 121_000);
        VendorEldTest.await("tampered", () -> EldService.getLastStatus(app) == EldStatus.TAMPERED);

        // the device is gone: the app retries, and at its second retry asks for the dialog
        iosix.removeDevice(ADDRESS);
        VendorEldTest.await("the dialog request", () -> !mBroadcasts.isEmpty());
        Intent request = mBroadcasts.get(0);
        assertEquals(EldService.ACTION_ELD_TAMPERED_DIALOG, request.getAction());
        assertTrue(request.getBooleanExtra(EldService.EXTRA_FIRST_RETRY, false));
        VendorEldTest.await("the dialog", () -> activity.getSupportFragmentManager()
                .findFragmentByTag(TamperedDialog.class.getName()) != null);
    }

    /** Takes over two minutes: the analyzer reports a condition only once it lasted that long. */
    @Test
    public void aParameterMissingForTwoMinutesIsRecordedAsDataDiagnostic() throws Exception {
        // the device keeps sending, but its engine state does not fit its speed, so the engine
        // parameter is not refreshed; it was last seen two minutes ago
        VendorEldTest.await("moving", () -> deliver(EldEngineStates.ENGINE_OFF) && EldService.getLastData(app).getSpeed() > 0);
        EldService.getEldApplicationInstance().setmLastEngineTime(System.currentTimeMillis() - 121_000);
        VendorEldTest.await("the data diagnostic", 180, () -> deliver(EldEngineStates.ENGINE_OFF) && !mBroadcasts.isEmpty());

        Intent event = mBroadcasts.get(0);
        assertEquals(MalfunctionsAnalyzer.ACTION_DATA_DIAGNOSTIC_EVENT, event.getAction());
        assertTrue(event.getBooleanExtra(MalfunctionsAnalyzer.EXTRA_IS_DIAGNOSTIC_EVENT, false));
        assertTrue(RulesHolder.getInstance().getDataDiagnosticEvents().containsKey(ViolationType.MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC));
        DailyLog log = RulesHolder.getInstance().getDailyLogForToday();
        DailyLogValue value = null;
        for (DailyLogValue v : log.getValues()) {
            value = v.getType() == DailyLogValueType.ELD_MALFUNCTION_CODE ? v : value;
        }
        assertEquals(EldMalfunctionCode.MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC.getCode(), value.getValue());
        boolean flagged = false;
        for (DailyLogEntry entry : log.getEntries()) {
            flagged |= Boolean.TRUE.equals(entry.isDataDiagnosticEventOccurred());
        }
        assertTrue(flagged);
    }

    private boolean deliver(EldEngineStates engine) {
        return iosix.deliver(new EldDataRecord(engine, 60, 160934.4, 5000.2, VendorEldTest.VIN, 41.8781, -87.6298, 90));
    }
}
