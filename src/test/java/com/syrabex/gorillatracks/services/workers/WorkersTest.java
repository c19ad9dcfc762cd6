/*
 * Runs the dashboard against the test backend and checks three jobs that end up in WorkManager:
 * the half-hourly sync, the upload of connection logs once the backend reports the account as
 * PENDING, and a delayed upload of the last documents after a log approval. The backend data is
 * changed so the first user's logStatus is PENDING. Before each test, the shadowed active network
 * is made to look validated so that connected work may run. Each test then waits on requests the
 * backend has recorded, by method and path, rather than on the workers themselves.
 */
package com.syrabex.gorillatracks.services.workers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Environment;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syrabex.gorillatracks.driverscreens.driving.DashboardTest;
import com.syrabex.gorillatracks.eventbus.MessageEvent;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.testing.WorkTesting;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import backend.Backend;

/**
 * The WorkManager jobs as the app enqueues them; WorkManager runs them at once here. The fleet
 * manager has asked for the driver's connection logs.
 */
public class WorkersTest extends DashboardTest {
    /**
     * The Robolectric application, used for the connectivity shadow, WorkManager and the
     * preferences read below.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * The connection-log test writes its input into this folder and expects the zip to appear and
     * then vanish here. The path must therefore be the folder the app itself writes to.
     */
    private final File mFiles = new File(Environment.getExternalStorageDirectory(), "Android/data/com.app.fleetlocate/files");

    @Override
    protected Backend createBackend(int port) throws IOException {
        // Starts from the backend's default data and changes only the first user, so the rest of
        // the default data stays as the base tests expect.
        JsonObject data = JsonParser.parseString(Backend.defaultData()).getAsJsonObject();
        // The flagged-log test depends on this value: the sync's GET of mobileLog/logStatus is
        // what leads to the upload being enqueued.
        data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("logStatus", "PENDING");
        return new Backend(port, data.toString());
    }

    /** Online on a validated network, which WorkManager's CONNECTED asks for from API 26. */
    @Before
    public void online() {
        // Both capabilities are added before they are attached to the active network.
        ConnectivityManager connectivity = mApp.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Attaches the capabilities to the current active network, so checks on that network see
        // them. This must happen before startDashboard enqueues any work.
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        mFiles.mkdirs(); // the app's external files folder, where its logs go
    }

    @Test
    public void theDashboardsSyncRunsEveryHalfHourWithSettingsAndTodaysLog() throws Exception {
        startDashboard(); // enqueues SyncWorker every 30 minutes; the first run comes at once
        // The first logStatus GET shows that the initial sync run has reached the backend.
        waitUntil(() -> backend.received("GET", "mobileLog/logStatus").size() == 1);
        List<WorkInfo> work = WorkManager.getInstance(mApp).getWorkInfosByTag(SyncWorker.class.getName()).get();
        // A periodic request goes back to ENQUEUED after each run, while one-off work would end as
        // SUCCEEDED. This assertion therefore shows the work is scheduled as periodic.
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState()); // for the next period
        // Counted here so that the final assertion checks for exactly one more settings POST from
        // the manual run, whatever the start-up sent.
        int settings = backend.received("POST", "settings").size();

        // the next run, half an hour on
        assertEquals(ListenableWorker.Result.success(), WorkTesting.buildWorker(mApp, SyncWorker.class, Data.EMPTY).doWork());

        // Waits for both effects of the manual run: a second logStatus GET and at least one
        // incompleteDailyLogs upload.
        waitUntil(() -> !backend.received("POST", "incompleteDailyLogs").isEmpty()
                && backend.received("GET", "mobileLog/logStatus").size() == 2);
        JsonArray logs = JsonParser.parseString(backend.received("POST", "incompleteDailyLogs").get(0)).getAsJsonArray();
        // The first uploaded log must be for today, as the rules holder's calendar sees it, in the
        // app's own day format.
        assertEquals(DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar()),
                logs.get(0).getAsJsonObject().get("day").getAsString());
        assertEquals(settings + 1, backend.received("POST", "settings").size());
    }

    @Test
    public void flaggedConnectionLogsAreZippedUploadedAndTheZipDeleted() throws Exception {
        // the ELD library's connection log
        Files.write(new File(mFiles, "connection-log.log").toPath(), "GPS:32.78,-96.80".getBytes(StandardCharsets.UTF_8));

        startDashboard(); // the sync finds the account flagged and enqueues the upload

        // The upload may be enqueued some time after start-up, so the test polls until the backend
        // has the POST.
        waitUntil(() -> !backend.received("POST", "mobileLog").isEmpty());
        JsonObject file = JsonParser.parseString(backend.received("POST", "mobileLog").get(0)).getAsJsonObject()
                .getAsJsonArray("file").get(0).getAsJsonObject();
        // The uploaded entry names the zip, not the raw log file, which shows the log was
        // compressed before sending.
        assertEquals("compressed_logs.zip", file.get("fileName").getAsString());
        assertTrue(file.get("size").getAsInt() > 0);
        // The zip is removed only after the upload, so the test waits for it to disappear instead
        // of checking at once. The in-progress preference must also be false by then.
        waitUntil(() -> !new File(mFiles, "compressed_logs.zip").exists());
        assertFalse(new PreferencesHelper(mApp).getIsConnectionLogSyncInProgress());
    }

    @Test
    public void anApprovedLogBringsTheLastDocumentsAMinuteLater() throws Exception {
        startDashboard();
        // The start-up may already post lastDocuments, so the test compares against this baseline
        // instead of zero.
        int synced = backend.received("POST", "lastDocuments").size();
        EventBus.getDefault().post(new MessageEvent(16)); // ApproveLogTask, once a log is approved
        // One pass of the main looper with no new request shows that the upload is delayed, not
        // immediate.
        waitUntil(() -> true);
        assertEquals(synced, backend.received("POST", "lastDocuments").size());

        // Advances the main looper's clock by a minute, which releases the delayed work without
        // any real waiting.
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);

        // The request at index synced is the first one after the baseline, and its day must be
        // today.
        waitUntil(() -> backend.received("POST", "lastDocuments").size() > synced);
        assertEquals(DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar()),
                JsonParser.parseString(backend.received("POST", "lastDocuments").get(synced))
                        .getAsJsonObject().get("day").getAsString());
    }
}
