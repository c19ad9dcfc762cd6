/*
 * Pushes the current driver's daily logs and settings to the backend and schedules connection-log
 * uploads, all through static methods. Daily-log uploads read rows from the local database and
 * convert them with createFromDB. They then subscribe a delivery observer that sets the "logs
 * pending upload" preference to true on failure and false on completion, and forwards results to
 * an optional emitter. That flag gates the auto-sync path of uploadIncompleteDailyLogs, so
 * resetPendingUpload or reportLogsDeliveryFailed must set it before an auto sync sends anything.
 * Connection logs are enqueued as WorkManager work only after the server reports the account as
 * pending, or when syncConnectivityLogs is called directly.
 */
package com.syrabex.gorillatracks.services;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DarkMode;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.MapMode;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.ConnectionLogSyncStatusResponse;
import com.syrabex.gorillatrack.model.network.DriverSettings;
import com.syrabex.gorillatrack.model.network.ExternalStringId;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.enums.ConnectionLogSyncStatus;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.rules.DateFormatter;
import com.syrabex.gorillatracks.services.rules.DistanceUnit;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.VehicleType;
import com.syrabex.gorillatracks.services.workers.ConnectionLogSyncWorker;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Emitter;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.sql.SQLException;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SyncHelper {

    /**
     * Delegates with isAutoSync false, so the pending-upload preference is never consulted and the
     * database query always runs.
     */
    public static void uploadIncompleteDailyLogs(Context context, Emitter<? super BaseResponse> downloadEmitter) throws SQLException {
        uploadIncompleteDailyLogs(context, false, downloadEmitter);
    }

    /**
     * Collects the current driver's daily logs that are not pending and have no external id,
     * within the fourteen-day window up to today, packs them into an array and sends them
     * to the backend.
     * <p>
     * When auto sync is requested, nothing is sent unless a pending upload has been flagged.
     *
     * @throws SQLException
     */
    @SuppressLint("CheckResult")
    public static void uploadIncompleteDailyLogs(Context context, boolean isAutoSync,
            Emitter<? super BaseResponse> downloadEmitter) throws SQLException {
        Log.d("SYNC", "INCOMPLETE LOGS SYNC HAS BEEN STARTED");
        if (isAutoSync) {
            boolean isLogsPending = new PreferencesHelper(context).isAnyLogPendingUpload();

            Log.d("SYNC", "IS THERE ANY LOG TO UPLOAD: " + isLogsPending);

            // Completing the emitter instead of returning silently lets a caller waiting on
            // downloadEmitter continue even though nothing was sent.
            if (!isLogsPending) {
                Log.d("SYNC", "THERE ARE NO PENDING LOGS FOR AUTO SYNC");
                onComplete(downloadEmitter);
                return;
            }
        }
        // The query compares the stored day values against this string and the fourteen-day window
        // string, selecting days after the window date up to and including today.
        String currentDay = DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar());
        // Today's distance is recalculated and saved before the query, so if today's row is
        // selected it is sent with the refreshed distance.
        updateCurrentDayLogDistance();

        List<DailyLog> incompleteDailyLogs = DatabaseProvider.getInstance().getDailyLogDao()
                .queryBuilder()
                .where()
                .ne("pending", true)
                .and()
                .eq("idDriver", RulesHolder.getInstance().getCurrentUserId())
                .and()
                .isNull("externalId")
                .and()
                .gt("day", DateFormatter.getFourteenDaysWindowDateString())
                .and()
                .le("day", currentDay)
                .query();

        // With no matching rows there is no network call; the emitter is completed so the caller
        // still gets a terminal event.
        if (incompleteDailyLogs == null || incompleteDailyLogs.size() == 0) {
            Log.d("SYNC", "INCOMPLETE LOGS ARE EMPTY");
            onComplete(downloadEmitter);
            return;
        }

        DailyLog[] dailyLogs = incompleteDailyLogs.toArray(new DailyLog[incompleteDailyLogs.size()]);
        com.syrabex.gorillatrack.model.network.DailyLog[] networkDailyLogs = new com.syrabex.gorillatrack.model.network.DailyLog[dailyLogs.length];

        for (int i = 0; i < dailyLogs.length; ++i) {
            DailyLog dailyLog = dailyLogs[i];

            // The fallback cycle rule comes from RulesHolder here, while createFromDB also
            // receives the last cycle type stored in preferences.
            dailyLog.setCurrentCycleRuleIfNull(RulesHolder.getInstance().getCycleType());
            // A NullPointerException from the conversion leaves this slot null, so only that log
            // is dropped by the filter below instead of the whole batch being aborted.
            try {
                PreferencesHelper preferencesHelper = new PreferencesHelper(context);
                networkDailyLogs[i] = com.syrabex.gorillatrack.model.network.DailyLog.createFromDB(dailyLog, preferencesHelper.getLastTimeZone(), preferencesHelper.getLastCycleType());
            } catch (NullPointerException e) {
                Log.d("SYNC", "removing log without cycle rule?");
            }
        }

        // Compacts the converted array by skipping failed slots, for example [a, null, c] becomes
        // validLogs [a, c].
        LinkedList<com.syrabex.gorillatrack.model.network.DailyLog> logList = new LinkedList<>();

        for (com.syrabex.gorillatrack.model.network.DailyLog networkDailyLog : networkDailyLogs) {
            if (networkDailyLog != null)
                logList.add(networkDailyLog);
        }

        com.syrabex.gorillatrack.model.network.DailyLog[] validLogs = logList.toArray(new com.syrabex.gorillatrack.model.network.DailyLog[logList.size()]);

        // When every conversion failed, nothing is uploaded and the emitter is completed.
        if (logList.isEmpty()) {
            onComplete(downloadEmitter);
            return;
        }

        if (validLogs == null || validLogs.length == 0) {
            onComplete(downloadEmitter);
            return;
        }

        ConnectionLog.d("CONNECTION", "Incomplete logs : Size-" + validLogs.length);
        StringBuilder strDays = new StringBuilder();
        for (com.syrabex.gorillatrack.model.network.DailyLog dailyLog : validLogs) {
            strDays.append(dailyLog.getDay() + ",");
        }
        // The result goes through the delivery observer, which updates the pending-upload
        // preference and forwards onNext, onError and onComplete to downloadEmitter.
        NetworkProvider.getProvider().getDailyLogService()
                .uploadIncompleteDailyLogs(validLogs)
                .subscribe(generateLogsDeliveryResultObserver(context, downloadEmitter));
    }

    /**
     * The emitter helpers check for null because callers such as SyncService pass null when
     * nothing is listening.
     */
    private static void onComplete(Emitter<? super BaseResponse> downloadEmitter) {
        if (downloadEmitter != null)
            downloadEmitter.onComplete();
    }


    private static void onError(Emitter<? super BaseResponse> downloadEmitter, Throwable throwable) {
        if (downloadEmitter != null)
            downloadEmitter.onError(throwable);
    }


    /**
     * A new empty BaseResponse is emitted, not the server's response, so listeners only learn that
     * a response arrived.
     */
    private static void onNext(Emitter<? super BaseResponse> downloadEmitter) {
        if (downloadEmitter != null)
            downloadEmitter.onNext(new BaseResponse());
    }

    /**
     * The distance is saved only when DistanceHelper returns a positive value, so a zero result
     * never overwrites a stored distance. Any exception is caught here so that a distance failure
     * does not stop the upload that follows.
     */
    private static void updateCurrentDayLogDistance() {
        try {
            DailyLog dailyLog = RulesHolder.getInstance().getDailyLogForToday();
            if (dailyLog == null) return;
            double updatedDistance = DistanceHelper.getDistance(dailyLog);
            if (updatedDistance > 0) {
                dailyLog.setDistance(updatedDistance);
                DatabaseProvider.getInstance().getDailyLogDao().update(dailyLog);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs are sent one at a time, and the ExternalStringId result is read directly, so this
     * method waits for each request in turn before updating the row.
     */
    public static void uploadSignCompletedLocalRadiusDailyLogs(Context context) {
        try {
            Log.d("SYNC", "30MT: starting sync: trying to upload local radius logs");
            List<DailyLog> localRadiusLogs = DatabaseProvider.getInstance().getDailyLogDao()
                    .queryBuilder()
                    .where()
                    .ne("pending", true)
                    .and()
                    .eq("idDriver", RulesHolder.getInstance().getCurrentUserId())
                    .and()
                    .eq("cycleRule", CycleRule.LOCAL_RADIUS.ordinal())
                    .and()
                    .isNull("externalId")
                    .and()
                    .lt("day", DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar()))
                    .query();

            if (localRadiusLogs != null && localRadiusLogs.size() > 0) {
                Log.d("SYNC", "LOCAL RADIUS LOGS TO SEND: " + localRadiusLogs.size());
                for (DailyLog radiusLog : localRadiusLogs) {
                    // Reloads the row from the database before conversion, picking up changes made
                    // after the query ran.
                    DatabaseProvider.getInstance().getDailyLogDao().refresh(radiusLog);
                    PreferencesHelper preferencesHelper = new PreferencesHelper(context);
                    com.syrabex.gorillatrack.model.network.DailyLog networkLocalRadiusDailyLog = com.syrabex.gorillatrack.model.network.DailyLog.createFromDB(radiusLog, preferencesHelper.getLastTimeZone(), preferencesHelper.getLastCycleType());

                    ExternalStringId result = NetworkProvider.getProvider().getDailyLogService().pushAndSignLog(networkLocalRadiusDailyLog);

                    // The sign is applied only when the server returned a result, but the row is
                    // written back in both cases.
                    if (result != null)
                        radiusLog.applySign(result.getExternalId());

                    DatabaseProvider.getInstance().getDailyLogDao().update(radiusLog);
                }
            } else {
                Log.d("SYNC", "NO LOCAL RADIUS LOGS FOUND");
            }
        } catch (SQLException e) {
            Log.d("SYNC", "FAILED TO UPLOAD RADIUS LOGS");
            e.printStackTrace();
        }
    }

    /**
     * Builds DriverSettings from the values last stored in preferences and uploads its entry list
     * with the shared logging observer. MapMode and DarkMode are sent as ordinals, so reordering
     * those enums changes the values sent. A null vehicle type would throw on name() and is caught
     * by the Exception handler below.
     */
    public static void uploadSettings(Context context) {
        try {
            Log.d("SYNC", "SENDING SETTINGS");
            PreferencesHelper preferencesHelper = new PreferencesHelper(context);

            CycleRule cycle = preferencesHelper.getLastCycleType();
            VehicleType vType = preferencesHelper.getLastVehicleType();
            String[] exceptions = convertExceptionTypesIntoStringArray(preferencesHelper.getLastExceptions());
            DistanceUnit distanceUnit = preferencesHelper.getDistanceUnit();
            MapMode mapMode = preferencesHelper.getMapMode();
            DarkMode darkMode = preferencesHelper.getDarkMode();

            DriverSettings driverSettings = new DriverSettings(cycle, exceptions, vType.name(), distanceUnit.getValue(), mapMode.ordinal(), darkMode.ordinal());

            NetworkProvider.getProvider().getSettingsSyncService().uploadSettings(driverSettings.mDriverSettingsEntryList).subscribe(generateVoidObserver());

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("SYNC", "FAILED TO UPLOAD SETTINGS");
        }
    }

    /**
     * Returns null instead of an empty array when no exceptions are set. EnumSet iterates in enum
     * declaration order, so names are always listed in that order, whatever order they were added.
     */
    private static String[] convertExceptionTypesIntoStringArray(EnumSet<ExceptionTypes> exceptions) {
        if (exceptions == null || exceptions.isEmpty()) {
            return null;
        }
        String[] exceptionsArray = new String[exceptions.size()];
        int index = 0;
        for (ExceptionTypes exceptionType : exceptions) {
            exceptionsArray[index] = exceptionType.name();
            index++;
        }
        return exceptionsArray;
    }

    /**
     * Created lazily on first use and then reused for every settings upload; it holds no per-call
     * state and only logs.
     */
    private static Observer<? super BaseResponse> mVoidObserver;

    private static Observer<? super BaseResponse> generateVoidObserver() {
        if (mVoidObserver == null)
            mVoidObserver = new Observer<BaseResponse>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onNext(@NonNull BaseResponse response) {
                    Log.d("SYNC", "OBSERVER ON NEXT");
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    Log.d("SYNC", "OBSERVER ON ERROR");
                    e.printStackTrace();

                }

                @Override
                public void onComplete() {
                    Log.d("SYNC", "OBSERVER ON COMPLETED");
                }
            };
        return mVoidObserver;
    }


    /**
     * A new observer is built per call because it captures this call's context and emitter. A
     * failure sets the pending flag so the next auto sync retries, and completion clears it.
     */
    private static Observer<? super BaseResponse> generateLogsDeliveryResultObserver(
            final Context context, final Emitter<? super BaseResponse> downloadEmitter) {
        return new Observer<BaseResponse>() {
            @Override
            public void onSubscribe(Disposable d) {

            }

            @Override
            public void onNext(@NonNull BaseResponse response) {
                if (downloadEmitter != null)
                    SyncHelper.onNext(downloadEmitter);
                Log.d("SYNC", "LOGS UPLOADED OBSERVER ON NEXT");
            }

            @Override
            public void onError(@NonNull Throwable e) {
                reportLogsDeliveryFailed(context);

                SyncHelper.onError(downloadEmitter, e);
            }

            @Override
            public void onComplete() {
                reportLogsDeliverySuccessful(context);
                SyncHelper.onComplete(downloadEmitter);
            }
        };
    }

    /**
     * Public so SyncService can mark logs as pending when offline, which lets the next auto-sync
     * pass through its gate and attempt an upload.
     */
    public static void reportLogsDeliveryFailed(Context context) {
        Log.d("SYNC", "LOGS UPLOADING FAILED");
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        preferencesHelper.setLogsPendingUpload(true);
    }

    private static void reportLogsDeliverySuccessful(Context context) {
        Log.d("SYNC", "LOGS UPLOADING SUCCESS");
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        preferencesHelper.setLogsPendingUpload(false);
    }

    /**
     * Uploads today's log on its own, outside the fourteen-day query. When there is no log for
     * today or the conversion yields null, the emitter is completed; when an SQLException is
     * caught, the emitter receives the error.
     */
    public static void uploadCurrentDailyLog(final Context context, Emitter<? super BaseResponse> downloadEmitter) {
        try {
            ConnectionLog.d("SYNC" ,"UPLOADING CURRENT DAILY LOG");
            Log.v("UPSYNC" , "updload current day");
            DailyLog currentDailyLog = RulesHolder.getInstance().getDailyLogForToday();
            if (currentDailyLog == null) {
                onComplete(downloadEmitter);
                return;
            }
            // Same distance refresh as updateCurrentDayLogDistance, except that an SQLException
            // from the update reaches the catch below and is sent to the emitter.
            double updatedDistance = DistanceHelper.getDistance(currentDailyLog);
            if (updatedDistance > 0) {
                currentDailyLog.setDistance(updatedDistance);
                DatabaseProvider.getInstance().getDailyLogDao().update(currentDailyLog);
            }
            // Unlike the batch path, the fallback cycle rule here comes from preferences rather
            // than RulesHolder.
            currentDailyLog.setCurrentCycleRuleIfNull(new PreferencesHelper(context).getLastCycleType());
            PreferencesHelper preferencesHelper = new PreferencesHelper(context);
            com.syrabex.gorillatrack.model.network.DailyLog[] dailyLogs;
            dailyLogs = new com.syrabex.gorillatrack.model.network.DailyLog[]{com.syrabex.gorillatrack.model.network.DailyLog.createFromDB(currentDailyLog, preferencesHelper.getLastTimeZone(), preferencesHelper.getLastCycleType())};
            if (dailyLogs[0] == null) {
                onComplete(downloadEmitter);
                return;
            }
            // The entry count falls back to 0 when the entries array is null. The next log line
            // runs only for a non-empty array, so the last index is never -1; for example, 5
            // entries log index 0 and index 4.
            ConnectionLog.d("CONNECTION", "Current DailyLog: Day-" + dailyLogs[0].getDay() + " | Entries Size:" + (dailyLogs[0].getDailyLogEntries() != null ? dailyLogs[0].getDailyLogEntries().length : 0));
            if (dailyLogs[0].getDailyLogEntries() != null && dailyLogs[0].getDailyLogEntries().length > 0)
                ConnectionLog.d("CONNECTION", "Current DailyLog : First Event:-" + dailyLogs[0].getDailyLogEntries()[0].getStartTime() + " - " + dailyLogs[0].getDailyLogEntries()[0].getEndTime() + " | Last Event:-" + dailyLogs[0].getDailyLogEntries()[dailyLogs[0].getDailyLogEntries().length - 1].getStartTime() + " - " + dailyLogs[0].getDailyLogEntries()[dailyLogs[0].getDailyLogEntries().length - 1].getEndTime());
            // Subscribing and observing on the IO scheduler keeps the request off the caller's
            // thread. The same delivery observer is used, so success here also clears the
            // pending-upload flag.
            NetworkProvider.getProvider().getDailyLogService()
                    .uploadIncompleteDailyLogs(dailyLogs)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(generateLogsDeliveryResultObserver(context, downloadEmitter));
        } catch (SQLException e) {
            e.printStackTrace();
            onError(downloadEmitter, e);
        }
    }

    /**
     * Setting the flag to true, not false, is what lets the next uploadIncompleteDailyLogs
     * auto-sync pass its gate; SyncService calls this when it is created.
     */
    public static void resetPendingUpload(Context context) {
        //required to trigger next upload
        Log.d("SYNC", "RESETTING PENDING LOGS FLAG TO TRIGGER NEXT UPLOAD");

        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        preferencesHelper.setLogsPendingUpload(true);
    }


    /**
     * Reverts YM, PC and OW modes to On Duty None if today's last log entry is an On Duty
     * yard move.
     */
    public static void resetToOnDutyIfYardMoves(Context context) {
        String currentDay = DateFormatter.getFormattedDate(RulesHolder.getInstance().getCalendar());

        try {
            // queryForFirst returns only the first non-pending row for today and this driver, or
            // null when there is none.
            DailyLog dailyLog = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder()
                    .where()
                    .ne("pending", true)
                    .and()
                    .eq("day", currentDay)
                    .and()
                    .eq("idDriver", RulesHolder.getInstance().getCurrentUserId())
                    .queryForFirst();

            // The size check guards the index below; "last entry" means the last element in the
            // entries collection's iteration order.
            if (dailyLog != null && dailyLog.getEntries().size() > 0) {
                DailyLogEntry dailyLogEntry = (DailyLogEntry) dailyLog.getEntries().toArray()[dailyLog.getEntries().size() - 1];
                if (dailyLogEntry.getYardMoves() && dailyLogEntry.getDriverState() == DriverState.OnDuty) {
                    RulesHolder.getInstance().setYM(false);
                    RulesHolder.getInstance().setPC(false);
                    RulesHolder.getInstance().setOW(false);
                    RulesHolder.getInstance().setCurrentState(DriverState.OnDuty);
                    ConnectionLog.d("ON_DUTY" , "OnDuty YM has been reset to OnDuty None");
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point for the connectivity logs sync.
     * If context is null then skipping any further internal logic.
     * If app is offline then skipping any further attempts as well.
     *
     * @param context used to check whether device is online
     */
    public static void checkAndSyncConnectivityLogs(@Nullable final Context context) {

        if (context == null) {
            ConnectionLog.d("REMOTE_LOGS", "Context is null");
            return;
        }

        checkAccountFlaggedForLogs(context);
    }


    /**
     * Checks if account is flagged and if so requests for logs upload.
     * Skipped when offline or when another connection log sync is in progress.
     *
     * @param context used to check whether device is online
     */
    private static void checkAccountFlaggedForLogs(@NonNull final Context context) {
        if (!NetworkUtils.isOnline(context)) {
            Log.d("REMOTE_LOGS", "Cancelling due to no internet");
            return;
        }
        // This flag is cleared by syncConnectivityLogs when forcePush is true, which lets the next
        // check go ahead.
        if(new PreferencesHelper(context).getIsConnectionLogSyncInProgress()){
            ConnectionLog.v("REMOTE_LOGS", "Skipping connection log sync pending check, another log sync event in progress");
            return;
        }
        ConnectionLog.v("REMOTE_LOGS", "Checking whether account is flagged for connectivity logs");

        final NetworkProvider networkProvider = NetworkProvider.getProvider();
        // The call runs asynchronously. Only a data value equal to PENDING's string form starts a
        // non-forced sync; any other value, null data, or a failure just logs.
        networkProvider.enqueueCall(networkProvider.getConnectionLogService().getConnectionLogSyncRequiredStatus(), new ApiCallback<ConnectionLogSyncStatusResponse>() {
            @Override
            public void onSuccess(ConnectionLogSyncStatusResponse connectionLogSyncStatusResponse) {
                if (connectionLogSyncStatusResponse.message != null)
                    ConnectionLog.v("REMOTE_LOGS", connectionLogSyncStatusResponse.message);
                else
                    ConnectionLog.v("REMOTE_LOGS", "Received a null response message");

                if (connectionLogSyncStatusResponse.data != null) {
                    if (ConnectionLogSyncStatus.PENDING.toString().equals(connectionLogSyncStatusResponse.data))
                        syncConnectivityLogs(context, false);
                }
            }

            @Override
            public void onFailure(ApiError error) {
                ConnectionLog.d("REMOTE_LOGS", "Check account flagged for logs failed");
            }
        });
    }

    /**
     * Schedules a one-time {@link ConnectionLogSyncWorker} run that requires a connected network.
     * <p>
     * Once initiated, WorkManager stores the request internally and runs it when
     * constraints are met.
     *
     */
    public static void syncConnectivityLogs(@Nullable Context boundContext, Boolean forcePush) {

        if (boundContext == null) {
            ConnectionLog.d("REMOTE_LOGS", "Context is null");
            return;
        }

        // Being offline is only logged here; the work is still enqueued and waits for the
        // CONNECTED constraint.
        if(!NetworkUtils.isOnline(boundContext)) {
            ConnectionLog.d("REMOTE_LOGS", "Worker will not execute due to no internet");
        }

        ConnectionLog.v("REMOTE_LOGS", "Force push enabled: " + forcePush);

        // forcePush is a Boolean, so passing null throws a NullPointerException when it is unboxed
        // here.
        if(forcePush)
            new PreferencesHelper(boundContext).setIsConnectionLogSyncInProgress(false);

        // WorkManager constraints
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED) //don't execute if offline
                .build();
        // Creating OneTimeWorkRequest from ConnectionLogSyncWorker
        OneTimeWorkRequest syncLogsWorkRequest = new OneTimeWorkRequest.Builder(ConnectionLogSyncWorker.class)
                .setConstraints(constraints)
                .build();
        // Enqueuing the work
        // enqueue() - enqueue provided work. The work will wait before all its prerequisites are completed
        // and then execute asynchronously  (current thread does not get blocked)
        WorkManager.getInstance(boundContext)
                .beginWith(syncLogsWorkRequest)
                .enqueue();
    }

}
