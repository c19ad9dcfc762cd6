/*
 * Broadcast receiver that, when a network is available and the AOBRD preference is off, starts
 * pending unidentified-driver log sync and uploads stored daily log history. History is read from
 * the database on the receiving thread and converted to network objects with the stored time zone
 * and cycle type. It is then uploaded on a new plain thread, and the histories the upload returns
 * are deleted by version. isHistorySyncing is shared by the receiving thread and the upload thread
 * and keeps a second upload from starting while one runs.
 */
package com.syrabex.gorillatracks.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.syrabex.gorillatrack.model.database.DailyLogHistory;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.unidentifieddriver.UnIdentifiedDriverTask;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver {
    /**
     * Set before an upload starts; cleared by the upload thread when it ends, or here when reading
     * the database throws. It only guards uploads started through this receiver instance.
     */
    Boolean isHistorySyncing = false;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Boolean isAvailable = NetworkHelper.isNetworkAvailable(context);

        PreferencesHelper mPref = new PreferencesHelper(context);
        if (isAvailable) {
            // With AOBRD set, neither the unidentified-driver sync nor the history upload runs.
            if (mPref.getIsAOBRD()) {
                return;
            }

            syncUdLogsIfneeded(mPref, context);

            // Without an auth token the history upload is skipped, though the unidentified-driver
            // sync above has already been started.
            if(!isHistorySyncing && NetworkProvider.getProvider().getAuthToken() != null){
                Log.d("isHistorySyncinginOnl", isHistorySyncing.toString());

                isHistorySyncing = true;

                try {
                    List<DailyLogHistory> dailyLogHistoriesDB = DatabaseProvider.getInstance().getDailyLogHistoryDao().queryForAll();
                    final List<com.syrabex.gorillatrack.model.network.DailyLogHistory> dailyLogHistoriesNetwork = new ArrayList<com.syrabex.gorillatrack.model.network.DailyLogHistory>();
                    for (DailyLogHistory dailyLogHistoryDB : dailyLogHistoriesDB) {
                        // Conversion happens before the thread starts, so the thread works on the
                        // final, effectively-final list.
                        dailyLogHistoriesNetwork.add(com.syrabex.gorillatrack.model.network.DailyLogHistory.createFromDB(dailyLogHistoryDB, mPref.getLastTimeZone(), mPref.getLastCycleType()));
                    }

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            List<com.syrabex.gorillatrack.model.network.DailyLogHistory> remainingHistories = new ArrayList<com.syrabex.gorillatrack.model.network.DailyLogHistory>();
                            // The empty list is replaced by the service result, which may be null.
                            remainingHistories = NetworkProvider.getProvider().getDailyLogService().uploadHistory(dailyLogHistoriesNetwork);

                            if (remainingHistories != null && remainingHistories.size() > 0){
                                for (com.syrabex.gorillatrack.model.network.DailyLogHistory dailyLogHistory : remainingHistories){
                                    try {
                                        // Each returned history is deleted using getVersion() as
                                        // its id; a failed delete is printed and the loop goes on
                                        // to the next.
                                        DatabaseProvider.getInstance().getDailyLogHistoryDao().deleteById(dailyLogHistory.getVersion());
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            Log.d("isHistorySyncThread", isHistorySyncing.toString());

                            // Cleared after the deletions even when the upload returned null or
                            // nothing.
                            isHistorySyncing = false;

                            Log.d("isHistorySyncThread", isHistorySyncing.toString());
                        }
                    }).start();

                } catch (SQLException e){
                    e.printStackTrace();
                    // Clearing the flag lets the next connectivity broadcast try again.
                    isHistorySyncing = false;
                }
            }
        }
    }

    private void syncUdLogsIfneeded(PreferencesHelper mPref, Context context) {
        // Runs only when the preference marks pending logs; the task runs on a new thread with
        // results delivered on the main thread, and only errors are logged.
        if (mPref.getHasUnIdentifiedLogToSync()){

            UnIdentifiedDriverTask.createTask(context, UnIdentifiedDriverTask.UdTask.SYNC_LOGS_IF_ANY)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer<Object>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(Object o) {
                        }

                        @Override
                        public void onError(Throwable e) {
                            ConnectionLog.d("UNIDENTIFIED", "error" + e.getMessage());

                        }

                        @Override
                        public void onComplete() {
                        }
                    });

        }
    }
}
