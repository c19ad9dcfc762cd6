// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: EldManager, the
// SDK's entry point. No Bluetooth device stands behind it. Code that plays the device (tests) names
// the ELDs in range with addDevice (removeDevice takes one away), fills the device's record buffer
// with store and sends records with deliver; the manager answers scans, connects, record requests,
// deletes and firmware updates
// from that state and reports every result through the callbacks the app registered, on the main
// looper as the SDK does.
package com.iosix.eldblelib;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class EldManager {
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private static EldManager sInstance;

    /** ELDs in range: device id (address without colons) → firmware version. */
    private final Map<String, String> mDevices = new LinkedHashMap<>();
    /** The connected ELD's record buffer, by sequence number. */
    private final TreeMap<Integer, EldCachedDataRecord> mBuffer = new TreeMap<>();
    private EldBleDataCallback mDataCallback;
    private EnumSet<EldBroadcastTypes> mTypes;
    private EldBleConnectionStateChangeCallback mStateCallback;
    private String mConnectedId;

    public static synchronized EldManager GetEldManager(Context context, String apiKey) {
        if (sInstance == null) {
            sInstance = new EldManager();
        }
        return sInstance;
    }

    /** Device side: an ELD with this address (colons optional) and firmware version is in range. */
    public synchronized void addDevice(String address, String firmwareVersion) {
        mDevices.put(address.replace(":", ""), firmwareVersion);
    }

    /** Device side: the ELD goes out of range; a connection to it is lost. */
    public synchronized void removeDevice(String address) {
        String id = address.replace(":", "");
        mDevices.remove(id);
        if (id.equals(mConnectedId)) {
            mConnectedId = null;
            reportState(STATE_DISCONNECTED);
        }
    }

    /** Device side: the ELD keeps this record in its buffer until the app deletes it. */
    public synchronized void store(EldCachedDataRecord record) {
        mBuffer.put(record.getSeqNum(), record);
    }

    /** Device side: the connected ELD broadcasts this record; false when nothing receives it. */
    public synchronized boolean deliver(final EldBroadcast record) {
        if (mConnectedId == null || mDataCallback == null || !mTypes.contains(record.getType())) {
            return false;
        }
        final EldBleDataCallback callback = mDataCallback;
        post(new Runnable() {
            @Override
            public void run() {
                callback.OnDataRecord(record, record.getType());
            }
        });
        return true;
    }

    public synchronized void ScanForElds(final EldBleScanCallback callback) {
        final ArrayList<EldScanObject> found = new ArrayList<>();
        for (String id : mDevices.keySet()) {
            found.add(new EldScanObject(id));
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onScanResult(found);
            }
        });
    }

    public void ConnectToEld(EldBleDataCallback dataCallback, EnumSet<EldBroadcastTypes> types,
                             EldBleConnectionStateChangeCallback stateCallback, BluetoothDevice device) {
        ConnectToEld(dataCallback, types, stateCallback, device.getAddress());
    }

    public synchronized void ConnectToEld(EldBleDataCallback dataCallback, EnumSet<EldBroadcastTypes> types,
                                          EldBleConnectionStateChangeCallback stateCallback, String deviceId) {
        mDataCallback = dataCallback;
        mTypes = types;
        mStateCallback = stateCallback;
        String id = deviceId.replace(":", "");
        reportState(STATE_CONNECTING);
        if (mDevices.containsKey(id)) {
            mConnectedId = id;
            reportState(STATE_CONNECTED);
            deliverBufferStatus();
        } else {
            mConnectedId = null;
            reportState(STATE_DISCONNECTED);
        }
    }

    public synchronized void DisconnectEld() {
        if (mConnectedId != null) {
            mConnectedId = null;
            reportState(STATE_DISCONNECTED);
        }
    }

    /** The connected ELD answers with the buffered record of that sequence number, if it holds it. */
    public synchronized void RequestRecord(int seqNo) {
        EldCachedDataRecord record = mBuffer.get(seqNo);
        if (record != null) {
            deliver(record);
        }
    }

    public synchronized EldBleError DeleteRecord(int fromSeqNo, int toSeqNo) {
        if (mConnectedId == null) {
            return EldBleError.NOT_CONNECTED;
        }
        mBuffer.subMap(fromSeqNo, true, toSeqNo, true).clear();
        deliverBufferStatus();
        return EldBleError.SUCCESS;
    }

    /** The connected ELD takes the given firmware version; the result goes to the callback. */
    public synchronized void StartUpdate(final EldFirmwareUpdateCallback callback, String version) {
        final String result;
        if (mConnectedId == null) {
            result = "Error: no ELD connected";
        } else {
            mDevices.put(mConnectedId, version);
            result = "Update completed";
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onUpdateNotification(result);
            }
        });
    }

    /** The connected ELD's firmware version, "" when none is connected. */
    public synchronized String GetFirmwareVersion() {
        return mConnectedId == null ? "" : mDevices.get(mConnectedId);
    }

    /** The maker's update server is not behind this stand-in: no newer version is known. */
    public String CheckFirmwareUpdate() {
        return null;
    }

    private void deliverBufferStatus() {
        if (mBuffer.isEmpty()) {
            deliver(new EldBufferRecord(0, 0));
        } else {
            // the end is the next sequence number to be written: the app counts end - start records
            deliver(new EldBufferRecord(mBuffer.firstKey(), mBuffer.lastKey() + 1));
        }
    }

    private void reportState(final int state) {
        final EldBleConnectionStateChangeCallback callback = mStateCallback;
        if (callback == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectionStateChange(state);
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
