/*
 * Background service that checks at intervals whether a Bluetooth LE beacon with the saved driver
 * cabin UUID is nearby, and keeps the result in one static state. The static startTracking reads
 * the UUID from preferences and sends COMMAND_START_TRACKING. onStartCommand passes the period and
 * UUID to the private startTracking, which schedules mCheckDriverCabinBeaconRange on a
 * single-thread executor. Each run starts an LE scan and posts mStopScan one second later.
 * onLeScan marks a matching UUID as OK, and stopScan turns an unmatched scan into NOT_FOUND and
 * broadcasts ACTION_BEACON_STATE_UPDATE when the state has changed.
 */
package com.syrabex.gorillatracks.services.ibeacon;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.utils.GorillaUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class IBeaconMonitoringService extends Service implements BluetoothAdapter.LeScanCallback {
    private static final String TAG = IBeaconMonitoringService.class.getSimpleName();

    /**
     * The action that should be dispatched to start beacon tracking
     */
    public static final String COMMAND_START_TRACKING = "com.app.fleetlocate.services.ibeacon.COMMAND_START_TRACKING";

    /**
     * The action that should be dispatched to stop beacon tracking
     */
    public static final String COMMAND_STOP_TRACKING = "com.app.fleetlocate.services.ibeacon.COMMAND_STOP_TRACKING";

    /**
     * Broadcast intent action (internal usage) used to notify that the beacon state has changed
     */
    private static final String ACTION_BEACON_STATE_UPDATE = "com.app.fleetlocate.services.ibeacon.ACTION_BEACON_STATE_UPDATE";

    /**
     * An extra key to define the tracking period
     */
    public static final String EXTRA_PERIOD_MS = "com.app.fleetlocate.services.ibeacon.EXTRA_PERIOD_MS";

    /**
     * An extra key to define the uuid of vehicle beacon
     */
    public static final String EXTRA_STRING_UUID_VEHICLE = "com.app.fleetlocate.services.ibeacon.EXTRA_STRING_UUID_VEHICLE";

    /***
     * The default timeoutMs
     */
    public static final int DEFAULT_SCAN_TIMEOUT_MS = 1000;

    /***
     * The default tracking period timeoutMs
     */
    public static final long DEFAULT_MONITORING_PERIOD_MS = 60000L;

    /**
     * Static, so the static getters read it. It starts as IN_BLE_SCAN_MODE, so both
     * isDriverCabinBeaconOK and isDriverCabinBeaconNotOk return false until the first scan ends.
     */
    private static DriverCabinBeaconState sIsDriverCabinBeaconOK = DriverCabinBeaconState.IN_BLE_SCAN_MODE;

    private BluetoothAdapter mBleAdapter;
    private long mMonitoringPeriodMs;
    private String mMonitoringBeaconUUID;
    /**
     * State at the last broadcast; it starts null, so the first finished scan always broadcasts.
     */
    private DriverCabinBeaconState mLastIBeaconState;

    public static boolean isDriverCabinBeaconOK() {
        return sIsDriverCabinBeaconOK == DriverCabinBeaconState.OK;
    }

    public static boolean isDriverCabinBeaconNotOk() {
        return sIsDriverCabinBeaconOK == DriverCabinBeaconState.NOT_FOUND;
    }

    public void setMonitoringPeriodMs(long periodMs) {
        mMonitoringPeriodMs = periodMs;
    }

    public long getMonitoringPeriodMs() {
        return mMonitoringPeriodMs;
    }

    /**
     * Bound to the looper of the thread that builds the service, which for a service is the main
     * thread. So mStopScan runs there while scans start on the executor thread.
     */
    private Handler mHandler = new Handler();

    private ScheduledExecutorService mExecutor;

    public IBeaconMonitoringService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stops future scan runs without waiting; a stop already posted to mHandler still runs.
        if (mExecutor != null) {
            mExecutor.shutdown();
            mExecutor = null;
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "+onStartCommand : " + intent);
        // Under START_STICKY the system may restart the service with a null intent; that does
        // nothing here, so tracking resumes only on a new start command.
        if (intent != null) {
            if (COMMAND_START_TRACKING.equals(intent.getAction())) {
                Log.d(TAG, "+onStartCommand : COMMAND_START_TRACKING");
                // A missing or null period extra falls back to 60000 ms.
                long longExtra = intent.getLongExtra(EXTRA_PERIOD_MS, DEFAULT_MONITORING_PERIOD_MS);
                String driverCabinBeaconUUID = intent.getStringExtra(EXTRA_STRING_UUID_VEHICLE);
                startTracking(longExtra, driverCabinBeaconUUID);
            } else if (COMMAND_STOP_TRACKING.equals(intent.getAction())) {
                Log.d(TAG, "-onStartCommand : COMMAND_STOP_TRACKING");
                stopTracking();
            }
        }
        return START_STICKY;
    }

    private void stopTracking() {
        stop();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * When no cabin UUID is saved, this logs an error and starts nothing.
     */
    public static void startTracking(final Context context, Long trackingPeriod) {
        String driverCabinBeaconUUID = getUUIDFromPreferences(context);

        if (driverCabinBeaconUUID == null) {
            Log.e(TAG, "Cabin UUID is null!");
            return;
        }

        Intent service = new Intent(COMMAND_START_TRACKING);
        service.setPackage(context.getPackageName());
        service.putExtra(EXTRA_PERIOD_MS, trackingPeriod);
        service.putExtra(EXTRA_STRING_UUID_VEHICLE, driverCabinBeaconUUID);
        Log.d(IBeaconMonitoringService.class.getSimpleName(), "IBEACON TRACKER HAS BEEN STARTED");
        context.startService(service);
    }

    public static String getUUIDFromPreferences(Context context) {
        return new PreferencesHelper(context).getDriverCabinUUID();
    }

    public static void saveDriverCabinUUIDToPreferences(Context context, String uuid) {
        new PreferencesHelper(context).saveDriverCabinUUID(uuid);
    }

    public static void endTracking(final Context context) {
        Intent service = new Intent(context, IBeaconMonitoringService.class);
        service.setPackage(context.getPackageName());
        Log.d(IBeaconMonitoringService.class.getSimpleName(), "IBEACON TRACKER HAS BEEN STOPPED");
        context.stopService(service);
    }

    /**
     * Replaces any running schedule: the old executor is shut down and given up to two seconds to
     * finish first. The first scan starts at once. The period is a fixed delay counted after each
     * run returns, and a run only starts a scan, so with the default a scan begins about every 60
     * s.
     */
    private void startTracking(long period, String driverCabinBeaconUUID) {
        Log.d(TAG, "+startTracking : longExtra : " + period + " beaconUUID : " + driverCabinBeaconUUID);
        final long monitoringPeriodMs = period;
        setMonitoringPeriodMs(monitoringPeriodMs);
        setMonitoringBeaconUUID(driverCabinBeaconUUID);

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A device without Bluetooth can give a null adapter; startScan then never scans, and each
        // stop turns a pending state into NOT_FOUND.
        mBleAdapter = bluetoothManager.getAdapter();

        stopPreviousExecutor();
        mExecutor = Executors.newSingleThreadScheduledExecutor();
        mExecutor.scheduleWithFixedDelay(mCheckDriverCabinBeaconRange, 0, getMonitoringPeriodMs(), TimeUnit.MILLISECONDS);
    }

    private void stopPreviousExecutor() {
        if (mExecutor != null) {
            mExecutor.shutdown();
            try {
                mExecutor.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public void stop() {
        stopSelf();
    }

    private final Runnable mCheckDriverCabinBeaconRange = new Runnable() {
        @Override
        public synchronized void run() {
            startScan();
        }
    };

    public void setMonitoringBeaconUUID(String monitoringBeaconUUID) {
        mMonitoringBeaconUUID = monitoringBeaconUUID;
    }

    public String getMonitoringBeaconUUID() {
        return mMonitoringBeaconUUID;
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Records that fromScanData returns as null are ignored. A null monitored UUID never
        // matches, since equalsIgnoreCase returns false for null. The distance is only logged.
        IBeacon iBeacon = IBeacon.fromScanData(scanRecord, rssi, device);
        if (iBeacon != null) {
            if (iBeacon.getProximityUuid().equalsIgnoreCase(getMonitoringBeaconUUID())) {
                double actualDistance = getDistance(rssi, iBeacon.getTxPower());
                Log.d(TAG, "Expected driver cabin ibeacon found : " + iBeacon.getProximityUuid() + " distance to iBeacon: " + actualDistance + " mj: " + iBeacon.getMajor() + " mn: " + iBeacon.getMinor());
                sIsDriverCabinBeaconOK = DriverCabinBeaconState.OK;
            }
        }
    }

    double getDistance(int rssi, int txPower) {
        return GorillaUtil.getDistance(rssi, txPower);
    }

    private void startScan() {
        // The stop is posted before the adapter check, so it fires DEFAULT_SCAN_TIMEOUT_MS later
        // even when no scan starts. When Bluetooth is off, an enable request is launched instead
        // of a scan.
        mHandler.postDelayed(mStopScan, DEFAULT_SCAN_TIMEOUT_MS);
        if (mBleAdapter != null && !mBleAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(enableBtIntent);
        } else {
            // NOT_FOUND is kept through the next scan, and any other state is reset to
            // IN_BLE_SCAN_MODE until onLeScan confirms it. For example, OK becomes
            // IN_BLE_SCAN_MODE, returns to OK when the beacon is heard, and stays OK at stopScan,
            // so no broadcast is sent.
            if (sIsDriverCabinBeaconOK != DriverCabinBeaconState.NOT_FOUND) {
                sIsDriverCabinBeaconOK = DriverCabinBeaconState.IN_BLE_SCAN_MODE;
            }
            if (mBleAdapter != null) {
                mBleAdapter.startLeScan(this);
            }
        }

    }

    private void stopScan() {
        if (mBleAdapter != null) {
            mBleAdapter.stopLeScan(this);
        }
        // A scan that ended without a match becomes NOT_FOUND; OK and NOT_FOUND pass through
        // unchanged.
        if (sIsDriverCabinBeaconOK == DriverCabinBeaconState.IN_BLE_SCAN_MODE) {
            sIsDriverCabinBeaconOK = DriverCabinBeaconState.NOT_FOUND;
        }

        // Broadcasts only when the state differs from the last broadcast. The intent carries no
        // extras, so receivers must read the static getters.
        if (sIsDriverCabinBeaconOK != mLastIBeaconState) {
            mLastIBeaconState = sIsDriverCabinBeaconOK;
            sendBroadcast(new Intent(ACTION_BEACON_STATE_UPDATE));
        }
        Log.d(TAG, "Expected driver beacon state: " + sIsDriverCabinBeaconOK.name());
    }

    private Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public static void resetDriverCabinBeaconUUID(Context context) {
        saveDriverCabinUUIDToPreferences(context, null);
    }

    /**
     * Receivers get the bare change intent from stopScan and should query isDriverCabinBeaconOK or
     * isDriverCabinBeaconNotOk for the new state.
     */
    public static void registerReceiverForIBeaconStateUpdate(Application application, BroadcastReceiver broadcastReceiver) {
        application.registerReceiver(broadcastReceiver, new IntentFilter(ACTION_BEACON_STATE_UPDATE));
    }
}
