/*
 * Full driver data sync run as an Rx task. For the last logged-in user it copies settings into
 * preferences, syncs users, vehicle, signature and timezones, then downloads signed logs and
 * stores them. It also moves incomplete logs in both directions and starts document syncs on
 * background threads. The SyncTask mode decides the order: CONFIRM_CAR uploads incomplete logs
 * before the log download, the other modes do it afterwards, and only SYNC_PROGRESS refreshes the
 * last day and state. One empty response and completion are emitted at the end, or a single error.
 */
package com.syrabex.gorillatracks.driverscreens.syncprogress.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.DailyLog;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatracks.driverscreens.driving.BaseDrivingFragment;
import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.workers.IBeaconMonitoringWorker;
import com.syrabex.gorillatracks.utils.SyncDataUtils;
import com.syrabex.gorillatracks.utils.Workers;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Emitter;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SyncDriversDataTask implements ObservableOnSubscribe<BaseResponse> {

    private Context mContext;
    private boolean mShouldSaveDocuments;
    /**
     * Chooses the branch in subscribe, secondPart and updateLastDate.
     */
    private final SyncTask mSyncTask;

    public SyncDriversDataTask(Context context, boolean shouldSaveDocuments, SyncTask syncTask) {
        mContext = context;
        mShouldSaveDocuments = shouldSaveDocuments;
        mSyncTask = syncTask;
    }

    /**
     * Cold observable: the whole sync runs again on each subscription, on the subscribing thread.
     */
    public static Observable<BaseResponse> createTask(Context context, boolean shouldSaveDocuments, SyncTask syncTask) {
        return Observable.create(new SyncDriversDataTask(context, shouldSaveDocuments, syncTask));
    }

    @Override
    public void subscribe(ObservableEmitter<BaseResponse> e) throws Exception {
        try {
            final User networkUser = NetworkProvider.getProvider().getLastSuccsessfulyLoginedUserOrNull();
            if (networkUser == null) {
                e.onError(new NullPointerException("No login"));
                return;
            }
            // Set first because updateLastDate later filters local logs by this id.
            RulesHolder.getInstance().setCurrentUserId(networkUser.getId());
            SyncDataUtils.syncUserSignature(networkUser, mContext);
            final PreferencesHelper prefs = new PreferencesHelper(mContext);
            // These user flags are written before syncSettings receives the same preferences
            // object.
            prefs.setUseEld(networkUser.getRequiredELD());
            prefs.setIsFlexUser(networkUser.isFlexUser());
            prefs.setIsAOBRD(networkUser.ismUseAOBRD());
            prefs.setDriveSwitchSpeed(networkUser.getmMinSwitchSpeed());
            SyncDataUtils.syncSettings(prefs);
            SyncDataUtils.deletePendingDocumentsIfExist(mContext);

            Map<Long, User> networkUsers =  new HashMap<>();
            networkUsers.put(networkUser.getId(), networkUser);
            // The vehicle is synced first when present and its result is passed to syncUsers;
            // without a vehicle, null is passed.
            SyncDataUtils.syncUsers(networkUsers, networkUser.getVehicle() != null ? SyncDataUtils.syncVehicle(networkUser.getVehicle(), networkUsers) : null);
            // Failures here come out as RuntimeException and reach the outer catch, which reports
            // them through onError.
            configureTimezoneToUserObject(mContext);

            // In CONFIRM_CAR mode both upload callbacks continue the sync, so a failed upload
            // still leads to the incomplete-log download and the rest of the sync. Only a
            // SQLException stops it.
            if (mSyncTask == SyncTask.CONFIRM_CAR) {
                SyncHelper.uploadIncompleteDailyLogs(mContext.getApplicationContext(), false, new Emitter<BaseResponse>() {
                    @Override
                    public void onNext(BaseResponse baseResponse) {

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        try {
                            SyncDataUtils.downloadIncompleteDailyLogs(networkUser.getId(), mContext);
                            secondPart(networkUser, e);
                        } catch (SQLException e1) {
                            // A SQLException here is logged and passed to the emitter as an error.
                            e1.printStackTrace();
                            e.onError(e1);
                        }
                    }

                    @Override
                    public void onComplete() {
                        try {
                            SyncDataUtils.downloadIncompleteDailyLogs(networkUser.getId(), mContext);
                            secondPart(networkUser, e);
                        } catch (SQLException e1) {
                            e1.printStackTrace();
                            e.onError(e1);
                        }
                    }
                });
            } else {
                // The other modes skip the early upload; secondPart does the incomplete download
                // and upload after the signed logs are stored.
                secondPart(networkUser, e);
            }
        } catch (Exception exc) {
            // Only exceptions thrown on this call path reach this catch. Exceptions inside the
            // upload callbacks are handled there.
            e.onError(exc);
        }
    }

    /**
     * Copies the four timezone values from preferences onto the current database user and saves it
     * with createOrUpdate. A SQLException is rethrown unchecked so subscribe can report it.
     */
    private void configureTimezoneToUserObject(Context context) {
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        com.syrabex.gorillatrack.model.database.User user = RulesHolder.getInstance().getCurrentUser();
        user.setCurrentUserTimezone(preferencesHelper.getCurrentUserTimeZone());
        user.setmLatestTimezone(preferencesHelper.getLatestTimezone());
        user.setmCompanyTimezone(preferencesHelper.getCompanyTimezone());
        user.setmExistingTimezone(preferencesHelper.getExistingTimeZone());
        try {
            DatabaseProvider.getInstance().getUserDao().createOrUpdate(user);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private void secondPart(User networkUser, Emitter<? super BaseResponse> e)
            throws SQLException {
        DailyLog[] networkLogs;
        networkLogs = NetworkProvider.getProvider().getDailyLogService().getLastLogs();
        // A null array is an error; an empty array passes and simply syncs nothing.
        if (networkLogs == null) {
            ConnectionLog.d("CONNECTION", "No Signed logs downloaded");
            e.onError(new RuntimeException("No logs"));
            return;
        }
        ConnectionLog.d("CONNECTION", "Signed logs : Size-" + networkLogs.length);
        StringBuilder days = new StringBuilder();
        // Builds a comma list for the log, with a trailing comma: days X and Y give "X,Y,".
        for (DailyLog item : networkLogs) {
            days.append(item.getDay() + ",");
        }
        ConnectionLog.d("CONNECTION", "Signed logs : Days-" + days);
        SyncDataUtils.syncLogs(networkUser.getId(), networkLogs);
        if (mSyncTask != SyncTask.CONFIRM_CAR) {
            SyncDataUtils.downloadIncompleteDailyLogs(networkUser.getId(), mContext);
            // A null emitter is passed, so this upload's outcome is not reported to this task's
            // observer.
            SyncHelper.uploadIncompleteDailyLogs(mContext.getApplicationContext(), false, null);
        }
        // Not awaited; the response below can be emitted while documents are still syncing, and
        // errors inside are only logged.
        new SyncDocumentsAsyncTask().execute(mContext);
        thirdSyncingPart(networkUser, e);
    }

    private void thirdSyncingPart(User networkUser, Emitter<? super BaseResponse> e) {
        new SyncEldDocumentsAsyncTask().execute(mContext);
        updateLastDate();
        // Exactly one response per successful run, after updateLastDate has finished.
        e.onNext(new BaseResponse());
        e.onComplete();
    }

    /**
     * Enqueues a periodic iBeacon monitoring worker with the given constraints. Its id is recorded
     * in BaseDrivingFragment.sActiveWorkIdList under IBEACON_MONITORING_WORK so other code can
     * find the work later.
     */
    public static void startIbeaconMonitoringWorker(Constraints constraints) {
        PeriodicWorkRequest worker = new PeriodicWorkRequest
                .Builder(IBeaconMonitoringWorker.class , 1, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();

        BaseDrivingFragment.sActiveWorkIdList.put(Workers.IBEACON_MONITORING_WORK, worker.getId());
        WorkManager.getInstance().enqueue(worker);
        Log.d("WORK_MANAGER", Workers.IBEACON_MONITORING_WORK.name() + " STARTED");
    }

    /**
     * REJECT_LOG has no branch of its own: it follows the SYNC_PROGRESS path but skips
     * updateLastDate.
     */
    public enum SyncTask {
        SYNC_PROGRESS,
        CONFIRM_CAR,
        REJECT_LOG
    }

    /**
     * Runs syncDocuments off the caller's thread; a SQLException is printed and swallowed, and the
     * completion message is logged either way.
     */
    private class SyncDocumentsAsyncTask extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... contexts) {
            try {
                Context context = contexts[0];
                SyncDataUtils.syncDocuments(context);
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                Log.v("SYNC", "Sync Documents Completed.");
            }
            return null;
        }
    }

    /**
     * Unlike the documents task this has no catch, so an unchecked failure ends the background
     * task without reaching the emitter.
     */
    private class SyncEldDocumentsAsyncTask extends AsyncTask<Context, Void, Void> {

        @Override
        protected Void doInBackground(Context... contexts) {
            Context context = contexts[0];
            SyncDataUtils.syncEldDocuments(context);
            Log.v("SYNC", "Sync ELD Documents Completed.");
            return null;
        }
    }

    /**
     * Only SYNC_PROGRESS refreshes the cached last day and last driver state.
     */
    private void updateLastDate() {
        if (mSyncTask != SyncTask.SYNC_PROGRESS) {
            return;
        }
        try {
            // Newest non-pending log for the current driver whose day is on or before today's
            // formatted date. Logs are ordered by day descending and the first row is taken.
            com.syrabex.gorillatrack.model.database.DailyLog localLog = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder().orderBy("day", false).where().ne("pending", true).and().le("day", DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar())).and().eq("idDriver", RulesHolder.getInstance().getCurrentUserId()).queryForFirst();

            // With no such log the last day is cleared to null.
            RulesHolder.getInstance().setLastDay(localLog == null ? null : localLog.getDay());
            List<DailyLogEntry> entries;
            if (localLog != null && localLog.getEntries() != null) {
                // Copied into a LinkedList so the entries can be sorted by their natural order and
                // the last one read with getLast.
                entries = new LinkedList<>(localLog.getEntries());
            } else {
                entries = null;
            }
            // With null or empty entries the previous last state is left as it was.
            if (entries != null && !entries.isEmpty()) {
                Collections.sort(entries);
                RulesHolder.getInstance().setLastState(((LinkedList<DailyLogEntry>) entries).getLast().getDriverState());
            }
        } catch (SQLException e) {
            // Query failures are only printed, so the sync still reports success.
            e.printStackTrace();
        }
    }
}
