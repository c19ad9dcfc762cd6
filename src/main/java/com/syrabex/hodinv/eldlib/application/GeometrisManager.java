package com.syrabex.hodinv.eldlib.application;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.util.LinkedList;
import java.util.UUID;

/**
 * GATT request queue for the Geometris device. Android runs one GATT operation at a time, so
 * requests wait here; EldApplication's GATT callback answers the current one (getCurrentRequest)
 * and calls processQueue for the next. Messages to a request's handler use the callback's codes:
 * 3 data, 11 write done, 5 failure. The layout of the device's data records is not known here, so
 * mGeometrisDataHandler only reports that data arrived.
 */
public class GeometrisManager {
    private static final String TAG = "GEOMETRIS";
    private static final int MSG_FAILURE = 5;

    /**
     * CCC is the standard client configuration descriptor and OBD_SERVICE the service the app scans
     * for (SetupRulesFragment.GEOMETRIS_UUID). That service number is the standard Cycling Speed and
     * Cadence service, so the two characteristics take that service's measurement and control point
     * numbers.
     */
    public enum CharacteristicUuids {
        CCC("00002902-0000-1000-8000-00805f9b34fb"),
        OBD_SERVICE("00001816-0000-1000-8000-00805f9b34fb"),
        OBD_MEASUREMENT("00002a5b-0000-1000-8000-00805f9b34fb"),
        OBD_WQ_DATA_POINT("00002a55-0000-1000-8000-00805f9b34fb");

        public final UUID value;

        CharacteristicUuids(String uuid) {
            value = UUID.fromString(uuid);
        }

        public UUID getUuid() {
            return value;
        }
    }

    public interface UnIdentifiedDriverLogObserver {
        void onReceivedData();

        void onReceivedUDCount(int count);

        void onSyncStarted();

        void onSyncCompleted(int requestedSize);

        void onRecordParsed(EldBatchData udRecord);
    }

    public boolean isUDCountAvailiable;

    public final Handler mGeometrisDataHandler;

    private final UnIdentifiedDriverLogObserver mObserver;
    private final LinkedList<GeometrisRequest> mRequests = new LinkedList<>();
    private BluetoothGatt mGattClient;
    private GeometrisRequest mCurrentRequest;
    private BluetoothGattCharacteristic mPendingCharacteristic;
    private boolean mBusy;

    public GeometrisManager(EldData callback, EldApplication application, UnIdentifiedDriverLogObserver observer) {
        mObserver = observer;
        mGeometrisDataHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_FAILURE) {
                    ConnectionLog.d(TAG, "Request failed: " + msg.getData().getInt("CLIENTREQUESTID"));
                } else if (mObserver != null) {
                    mObserver.onReceivedData();
                }
            }
        };
    }

    public void setGattClient(BluetoothGatt gattClient) {
        mGattClient = gattClient;
    }

    /**
     * Starts afresh after service discovery: requests of an earlier connection are dropped.
     */
    public synchronized void initGeometricsData() {
        mRequests.clear();
        mCurrentRequest = null;
        mPendingCharacteristic = null;
        mBusy = false;
    }

    public boolean isCharacterisiticExists(UUID service, UUID characteristic) {
        return getCharacteristic(service, characteristic) != null;
    }

    public void writeCharacteristicValue(int requestId, UUID service, UUID characteristic, byte[] value,
                                         Handler handler) {
        addRequest(new GeometrisRequest(GeometrisRequest.RequestType.WRITE_CHARACTERISTIC, requestId, service,
                characteristic, null, handler, value));
    }

    /**
     * value[0] 0 unsubscribes, anything else subscribes. The descriptor is read first; the GATT
     * callback then registers the handler and writes the descriptor.
     */
    public void requestCharacteristicNotification(int requestId, UUID service, UUID characteristic,
                                                  Handler handler, byte[] value) {
        addRequest(new GeometrisRequest(GeometrisRequest.RequestType.CHARACTERISTIC_NOTIFICATION, requestId,
                service, characteristic, CharacteristicUuids.CCC.value, handler, value));
    }

    public synchronized GeometrisRequest getCurrentRequest() {
        return mCurrentRequest;
    }

    public synchronized BluetoothGattCharacteristic getPendingCharacteristic() {
        return mPendingCharacteristic;
    }

    public void sendMessage(Handler handler, int requestId, int what) {
        if (handler == null) {
            return;
        }
        Message msg = Message.obtain(handler, what);
        Bundle b = new Bundle();
        b.putInt("CLIENTREQUESTID", requestId);
        msg.setData(b);
        msg.sendToTarget();
    }

    /**
     * Starts the next request, or marks the queue idle. A request that cannot be started gets a
     * failure message and the one after it is tried.
     */
    public synchronized void processQueue() {
        GeometrisRequest request;
        while ((request = mRequests.poll()) != null) {
            mCurrentRequest = request;
            if (start(request)) {
                mBusy = true;
                return;
            }
            sendMessage(request.notifyHandler, request.requestId, MSG_FAILURE);
        }
        mBusy = false;
    }

    private synchronized void addRequest(GeometrisRequest request) {
        mRequests.add(request);
        if (!mBusy) {
            processQueue();
        }
    }

    private boolean start(GeometrisRequest request) {
        BluetoothGattCharacteristic c = getCharacteristic(request.serviceUuid, request.characteristicUuid);
        if (c == null) {
            return false;
        }
        switch (request.type) {
            case WRITE_CHARACTERISTIC:
                c.setValue(request.value);
                return mGattClient.writeCharacteristic(c);
            case CHARACTERISTIC_NOTIFICATION:
                BluetoothGattDescriptor descriptor = c.getDescriptor(request.descriptorUuid);
                mPendingCharacteristic = c;
                return descriptor != null && mGattClient.readDescriptor(descriptor);
            default:
                return false;
        }
    }

    private BluetoothGattCharacteristic getCharacteristic(UUID service, UUID characteristic) {
        if (mGattClient == null) {
            return null;
        }
        BluetoothGattService s = mGattClient.getService(service);
        return s == null ? null : s.getCharacteristic(characteristic);
    }
}
