/*
 * Background Android service that runs a daily-log sync pass on one scheduled thread while it is
 * started. On creation it sets the pending-upload flag, then schedules the pass immediately and
 * again 30 minutes after each pass ends. Each pass marks logs pending when offline. Otherwise it
 * uploads local radius logs, today's log and then the auto-synced incomplete logs, all with null
 * emitters. On destruction it shuts down the executor on an IO thread.
 */
package com.syrabex.gorillatracks.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.syrabex.gorillatracks.services.network.NetworkUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SyncService extends Service {

    private static final long SYNC_INTERVAL_MINUTES = 30;
    private static final long TERMINATION_TIMEOUT_SECONDS = 3;

    private ScheduledExecutorService mExecutor;

    /**
     * Because onCreate set the pending flag, the first pass's auto sync uploads. Under
     * scheduleWithFixedDelay, an unchecked exception escaping run stops all later passes; only
     * SQLException is caught here.
     */
    private Runnable mTrySync = new Runnable() {
        @Override
        public void run() {
            Log.d("SYNC", "30MT: starting sync");

            if (!NetworkUtils.isOnline(SyncService.this)) {
                SyncHelper.reportLogsDeliveryFailed(SyncService.this);
                return;
            }

            try {
                SyncHelper.uploadSignCompletedLocalRadiusDailyLogs(SyncService.this);
                SyncHelper.uploadCurrentDailyLog(SyncService.this, null);
                Log.v("UPSYNC","Sync Service");
                SyncHelper.uploadIncompleteDailyLogs(SyncService.this, true, null);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    };

    public static void startSync(Context context) {
        Log.d("SYNC", "START REQUESTED");
        context.startService(new Intent(context, SyncService.class));
    }

    public static void stopSync(Context context) {
        Log.d("SYNC", "STOP REQUESTED");
        context.stopService(new Intent(context, SyncService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("SYNC", "SYNC PROCEDURE INITIATED");
        SyncHelper.resetPendingUpload(this);
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        // A fixed delay means the next pass starts 30 minutes after the previous one finishes,
        // with the first pass starting at once.
        mExecutor.scheduleWithFixedDelay(mTrySync, 0,SYNC_INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Termination is moved to an IO thread so that waiting up to three seconds does not block
        // the thread calling onDestroy.
        stopSync();
    }

    public void stopSync() {
        Observable.create(new ObservableOnSubscribe<Object>() {
            @Override
            public void subscribe(ObservableEmitter<Object> emitter) throws Exception {
                terminateSync();
            }
        }).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).subscribe();
    }

    public Void terminateSync() {
        Log.d("SYNC", "TERMINATING");
        if (mExecutor == null) {
            return null;
        }
        if (!mExecutor.isTerminated()) {
            try {
                Log.d("SYNC", "AWAIT");
                // The executor is not yet shut down here, so this wait can use the whole timeout.
                // The following shutdown lets a running pass finish but stops further scheduled
                // passes. If the wait is interrupted, shutdown is skipped and mExecutor stays set.
                mExecutor.awaitTermination(TERMINATION_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                Log.d("SYNC", "SHUTDOWN");
                mExecutor.shutdown();
                mExecutor = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
