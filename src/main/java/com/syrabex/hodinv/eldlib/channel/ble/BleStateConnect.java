/*
 * Connects to the scanned device's GATT, discovers services, enables notifications on the
 * notification characteristic, then reports the GATT ready to the channel. Each step has a
 * deadline: 20 seconds to connect and 30 for discovery. A timeout, a failed discovery start or a
 * disconnect closes the GATT and returns to scanning. GATT callbacks arrive off the main thread
 * and post their work to this state's main-looper handler; notification values go out through
 * onRead, and each completed write calls executeReliableWrite to commit BleChannel's reliable
 * write.
 */
package com.syrabex.hodinv.eldlib.channel.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.syrabex.hodinv.eldlib.BTGatt.GattHelper;

import java.util.UUID;

public class BleStateConnect extends BleChannelState {

    private static final long CONNECT_DELAY = 20 * 1000;
    private static final long DISCOVERY_DELAY = 30 * 1000;
    private final BluetoothDevice mDevice;
    private BluetoothGatt mGatt;

    public BleStateConnect(BleStepsHandler handler, BluetoothDevice device) {
        super(handler);
        mDevice = device;
    }

    /**
     * Runs if STATE_CONNECTED does not arrive within CONNECT_DELAY. Clearing all tasks first keeps
     * discovery or subscription from running on a closed GATT.
     */
    private Runnable mErrorConnecting = new Runnable() {
        @Override public void run() {
            mHandler.removeCallbacksAndMessages(null);
            closeGatt();
            postNewState(new BleStateScanning(mStepsHandler));
        }
    };

    private Runnable mErrorDiscovering = new Runnable() {
        @Override public void run() {
            mHandler.removeCallbacksAndMessages(null);
            closeGatt();
            postNewState(new BleStateScanning(mStepsHandler));
        }
    };

    /**
     * The discovery deadline is armed before discoverServices so a slow reply still falls back. If
     * the call returns false, the deadline is replaced by running the error at once.
     */
    private Runnable mStartDiscovery = new Runnable() {
        @Override public void run() {
            mHandler.postDelayed(mErrorDiscovering, DISCOVERY_DELAY);
            if(!mGatt.discoverServices()) {
                mHandler.removeCallbacksAndMessages(null);
                mHandler.post(mErrorDiscovering);
            }
        }
    };

    /**
     * If the service or the characteristic is missing, this returns without reporting ready, and
     * the state stays until a disconnect.
     */
    private Runnable mSubscribe = new Runnable() {
        @Override public void run() {
            BluetoothGattService service = mGatt.getService(BleUuids.SERVICE_UUID);
            if(service == null) {
                return;
            }
            BluetoothGattCharacteristic c = service.getCharacteristic(BleUuids.NOTIFICATION_CHARACTERISTIC_UUID);
            if(c == null) {
                return;
            }
            // setCharacteristicNotification only enables delivery on the phone; writing
            // ENABLE_NOTIFICATION_VALUE to the descriptor asks the device to send notifications.
            mGatt.setCharacteristicNotification(c, true);
            BluetoothGattDescriptor descriptor = c.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mGatt.writeDescriptor(descriptor);
            postReady(mGatt);
        }
    };

    /**
     * The channel is told before close() so writeBytes stops using a GATT that is being closed.
     */
    private void closeGatt() {
        if(mGatt != null) {
            postGattClosed();
            mGatt.close();
        }
        mGatt = null;
    }

    private final BluetoothGattCallback mCallback = new BluetoothGattCallback() {
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // Discovery in time cancels its deadline; the subscription step moves to the main
            // thread.
            mHandler.removeCallbacks(mErrorDiscovering);
            mHandler.post(mSubscribe);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            // Runs after every write callback, whatever the status, committing the reliable write
            // begun in writeBytes.
            gatt.executeReliableWrite();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            if(characteristic.getUuid().equals(BleUuids.NOTIFICATION_CHARACTERISTIC_UUID)) {
                final byte[] data = characteristic.getValue();
                onRead(data);
            }
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            // Keeps the GATT given by the callback, so later steps use the same object the stack
            // reports on.
            mGatt = gatt;
            if(newState == BluetoothGatt.STATE_CONNECTED) {
                mHandler.removeCallbacks(mErrorConnecting);
                mHandler.post(mStartDiscovery);
            }
            // On disconnect, the device cache is refreshed through GattHelper, the GATT is closed,
            // pending steps are dropped, and scanning starts again.
            if(newState == BluetoothGatt.STATE_DISCONNECTED) {
                mHandler.post(new Runnable() {
                    @Override public void run() {
                        GattHelper.refreshDeviceCache(gatt);
                        closeGatt();
                        mHandler.removeCallbacksAndMessages(null);
                        postNewState(new BleStateScanning(mStepsHandler));
                    }
                });
            }
        }
    };

    /**
     * The connect deadline is posted before connectGatt; autoConnect false makes this a direct
     * attempt rather than a background wait.
     */
    @Override public void start() {
        super.start();
        mHandler.postDelayed(mErrorConnecting, CONNECT_DELAY);
        mGatt = mDevice.connectGatt(getContext(), false, mCallback);
    }

    /**
     * super clears the timers first, then the GATT is closed and the channel is told.
     */
    @Override public void close() {
        super.close();
        closeGatt();
    }
}
