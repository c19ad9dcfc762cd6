/*
 * Runs as a started service, in the foreground on Android O and later, and once a minute on one
 * background thread reads the current driver state and the full rules result from RulesHolder.
 * Each run records alerts and violations, broadcasts the result under ACTION_UPDATE, posts a
 * StateValues snapshot to the server when a driver state exists, and reports hourly vehicle data.
 * Screens subscribe with registerReceiver and unpack each broadcast with getResult, while
 * startAlertTracking and stopAlertTracking control the service.
 */
package com.syrabex.gorillatracks.services.rules;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.StateValues;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.utils.NotificationUtil;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/*
* This service
* Responsible for start of HoS calculations and send them to server
*/
public class AlertsService extends Service {

    private static final int NOTIFICATION_ID = 2;
    private static final long SEND_DELAY = 1;

    private static final String ACTION_UPDATE = "com.app.fleetlocate.services.rules.AlertsService.ACTION_UPDATE";
    private static final String EXTRA_INFO = "com.app.fleetlocate.services.rules.AlertsService.EXTRA_INFO";

    private static Notification mNotification;

    private ScheduledExecutorService mExecutor;
    private Handler mHandler;
    private LinkedBlockingQueue<StateValues> mQueueForSending = new LinkedBlockingQueue<>();
    private volatile boolean mSendingRunning = true;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; the intent,
        // which may then be null, is not read here.
        return START_STICKY;
    }

    public static void startAlertTracking(Context context) {
        Intent intent = new Intent(context, AlertsService.class);
        // On O and later a service started with startForegroundService must call startForeground
        // soon after, which onCreate does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void stopAlertTracking(Context context) {
        Intent intent = new Intent(context, AlertsService.class);
        context.stopService(intent);
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        // The caller owns this registration and has to unregister the receiver itself.
        context.registerReceiver(receiver, new IntentFilter(ACTION_UPDATE));
    }

    public static RulesFullResult getResult(Intent intent) {
        Bundle bundleResult = intent.getExtras();
        // The bundle needs a class loader that can resolve RulesFullResult before getParcelable
        // can rebuild it.
        bundleResult.setClassLoader(RulesFullResult.class.getClassLoader());
        return bundleResult.getParcelable(EXTRA_INFO);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(112, NotificationUtil.getNotificationForForegroundService(this, AlertsService.class));
        }
        mHandler = new Handler();
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        // First run one minute after creation, then one minute after each run ends, so runs never
        // overlap; the task catches only SQLException, and any other exception it throws stops all
        // later runs.
        mExecutor.scheduleWithFixedDelay(mCountAlertsAndState, 1, 1, TimeUnit.MINUTES);
    }

    @Override
    public void onDestroy() {
        // shutdown lets a run already in progress finish but starts no new one.
        mExecutor.shutdown();
        mSendingRunning = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // true also removes the foreground notification.
            stopForeground(true);
            stopSelf();
        }
        super.onDestroy();
    }

    private Runnable mCountAlertsAndState = new Runnable() {
        // Runs on the executor thread, so the broadcast and the server call are made from it, not
        // from the main thread.
        @Override
        public void run() {
            try {
                RulesHolder rulesHolder = RulesHolder.getInstance();
                DriverState currentState = rulesHolder.getCurrentState();
                RulesFullResult allInfo = rulesHolder.getAllInfo();

                // Alerts and violations are tracked on every run, whether or not a driver state
                // exists.
                rulesHolder.trackAlertsAndViolations(allInfo.getAlerts(), allInfo.getViolations());

                Intent intentInfo = new Intent(ACTION_UPDATE);
                intentInfo.putExtra(EXTRA_INFO, allInfo);
                sendBroadcast(intentInfo);
                // Maps each of the four limit types to the matching remaining value from the same
                // result.
                Map<ViolationType, Integer> violationLimits = new HashMap<>(4);
                violationLimits.put(ViolationType.LIMIT_DUTY, allInfo.getOnDutyLeftMain());
                violationLimits.put(ViolationType.LIMIT_DRIVE, allInfo.getDriveLeftMain());
                violationLimits.put(ViolationType.LIMIT_CYCLE, allInfo.getCycleLeftForToday());
                violationLimits.put(ViolationType.LIMIT_REST, allInfo.getUnrestMainLeft());
                // Without a driver state no snapshot goes to the server, though the broadcast
                // above has already been sent.
                if (currentState != null) {
                    StateValues states = StateValues.create(
                            allInfo,
                            currentState,
                            EldService.getLastStatus(AlertsService.this),
                            getCurrentDate(),
                            violationLimits
                    );
                    sendToServer(states);
                }

                // Called even when currentState is null, with the drive time left and the last
                // event duration from the same result.
                RulesHolder.getInstance().trackHourlyChangedVehicleData(currentState, allInfo.getDriveLeftMain(), AlertsService.this, allInfo.getLastEventDuration());
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    };

    private void sendToServer(StateValues state) {
        // The observer ignores both the response and any error, so a failed send is neither
        // retried nor kept.
        NetworkProvider.getProvider().getAlertsService().sendAlerts(state)
                .subscribe(new Observer<BaseResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(BaseResponse baseResponse) {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    private String getCurrentDate() {
        RulesHolder rulesHolder = RulesHolder.getInstance();
        // A Date is an instant, so the calendar's own zone does not change the text, which is
        // written as UTC wall time in "yyyy-MM-dd HH:mm:ss".
        Date date = rulesHolder.getCalendar().getTime();
        @SuppressLint("SimpleDateFormat") DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }
}
