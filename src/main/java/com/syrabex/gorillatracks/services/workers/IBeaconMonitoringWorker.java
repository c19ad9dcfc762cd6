/*
 * A worker that also serves as a Bluetooth LE scan callback. onLeScan parses each advertisement as
 * an iBeacon and sets the shared RulesHolder.sIsDriverCabinBeaconOK to OK when the proximity UUID
 * matches the monitored one, ignoring case. stopScan runs on the main looper through mStopScan. It
 * ends the scan and turns a state still at IN_BLE_SCAN_MODE into NOT_FOUND. When the state differs
 * from the one last broadcast, it sends ACTION_BEACON_STATE_UPDATE. doWork itself just returns
 * success.
 */
package com.syrabex.gorillatracks.services.workers;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.syrabex.gorillatracks.services.ibeacon.DriverCabinBeaconState;
import com.syrabex.gorillatracks.services.ibeacon.IBeacon;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

public class IBeaconMonitoringWorker extends Worker implements BluetoothAdapter.LeScanCallback {

    private static final String TAG = IBeaconMonitoringWorker.class.getSimpleName();

    public static final String KEY_MONITORING_BEACON_UUID = "com.app.fleetlocate.services.ibeacon.KEY_MONITORING_BEACON_UUID";

    private static final String ACTION_BEACON_STATE_UPDATE = "com.app.fleetlocate.services.ibeacon.ACTION_BEACON_STATE_UPDATE";

    /**
     * Default monitoring period for bluetooth le beacon scan in milliseconds.
     */
    public static final long DEFAULT_MONITORING_PERIOD_MS = 60 * 1000;

    public static final int DEFAULT_SCAN_TIMEOUT_MS = 1000;

    /**
     * The state last broadcast. It starts null, so the first stopScan with a non-null state always
     * broadcasts.
     */
    private DriverCabinBeaconState mLastIBeaconState;

    private BluetoothAdapter mBleAdapter;

    /**
     * Uuid associated with ibeacon that should be monitored.
     */
    private String mMonitoringBeaconUUID;

    /**
     * Bound to the main looper, so posted runnables such as mStopScan run on the main thread
     * whatever thread posts them.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private Runnable mStopScan = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    public IBeaconMonitoringWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        return Result.success();
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        IBeacon iBeacon = IBeacon.fromScanData(scanRecord, rssi, device);
        // fromScanData gives null for packets that are not iBeacons. With no monitoring UUID set,
        // equalsIgnoreCase(null) is false and nothing matches.
        if (iBeacon != null && iBeacon.getProximityUuid().equalsIgnoreCase(getMonitoringBeaconUUID())) {
            // The distance is only logged; the state below does not depend on it.
            double distance = getDistance(rssi, iBeacon.getTxPower());
            Log.d(TAG, "Expected driver cabin ibeacon found : " +
                    iBeacon.getProximityUuid() +
                    " distance to iBeacon: " + distance + " mj: " + iBeacon.getMajor() + " mn: " + iBeacon.getMinor());

            // Only OK is ever written here; turning a miss into NOT_FOUND happens in stopScan.
            RulesHolder.sIsDriverCabinBeaconOK = DriverCabinBeaconState.OK;
        }
    }

    /**
     * Log-distance estimate with path-loss exponent 2: distance = 10^((tx − rssi) / 20). For
     * example, tx −59 and rssi −79 give ratio 20, so 10^1 = 10 times the calibration distance.
     */
    double getDistance(int rssi, int txCalibratedPower) {
        double ratio = txCalibratedPower - rssi;
        return Math.pow(10d, ratio / (10d * 2));
    }

    public void setMonitoringBeaconUUID(String monitoringBeaconUUID) {
        mMonitoringBeaconUUID = monitoringBeaconUUID;
    }

    public String getMonitoringBeaconUUID() {
        return mMonitoringBeaconUUID;
    }

    private void stopScan() {
        if (mBleAdapter != null) {
            mBleAdapter.stopLeScan(this);
        }
        // A scan that ended still in scan mode saw no matching beacon, so it counts as NOT_FOUND.
        if (RulesHolder.sIsDriverCabinBeaconOK ==  DriverCabinBeaconState.IN_BLE_SCAN_MODE) {
            RulesHolder.sIsDriverCabinBeaconOK = DriverCabinBeaconState.NOT_FOUND;
        }

        // Broadcast only when the state changes. The Intent carries no extras, so receivers must
        // read RulesHolder for the value.
        if (RulesHolder.sIsDriverCabinBeaconOK != mLastIBeaconState) {
            mLastIBeaconState = RulesHolder.sIsDriverCabinBeaconOK;
            Intent intent = new Intent(ACTION_BEACON_STATE_UPDATE);
            getApplicationContext().sendBroadcast(intent);
        }

        Log.d(TAG, "Expected driver beacon state: " + RulesHolder.sIsDriverCabinBeaconOK.name());
    }
}
