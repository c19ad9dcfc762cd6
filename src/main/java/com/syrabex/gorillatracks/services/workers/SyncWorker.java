/*
 * When the device is online, runs the upload sequence in fixed order: signed local daily logs,
 * settings, the current daily log, incomplete daily logs, then connectivity logs. When offline, it
 * reports that log delivery failed and returns failure.
 */
package com.syrabex.gorillatracks.services.workers;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.sql.SQLException;

public class SyncWorker extends Worker {
    public SyncWorker(
            @NonNull Context context,
            @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Log.d("SYNC", "30MT: starting sync");

        if (NetworkUtils.isOnline(getApplicationContext())) {
            try {
                // The uploads share one try block, so an SQLException in any step skips the steps
                // after it.
                SyncHelper.uploadSignCompletedLocalRadiusDailyLogs(getApplicationContext());
                SyncHelper.uploadSettings(getApplicationContext());
                SyncHelper.uploadCurrentDailyLog(getApplicationContext(), null);

                ConnectionLog.v("UPSYNC", "Sync Service");

                SyncHelper.uploadIncompleteDailyLogs(getApplicationContext(), true, null);

                // Sync connectivity logs
                SyncHelper.checkAndSyncConnectivityLogs(getApplicationContext());

            } catch (SQLException e) {
                // Even after an SQLException the worker still returns success, so WorkManager does
                // not re-run it.
                e.printStackTrace();
            }
            return Result.success();
        } else {
            // Offline runs end in Result.failure(), which WorkManager does not retry; delivery
            // waits for the next scheduled run.
            SyncHelper.reportLogsDeliveryFailed(getApplicationContext());
            return Result.failure();
        }
    }
}
