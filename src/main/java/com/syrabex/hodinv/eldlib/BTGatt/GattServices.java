/*
 * BluetoothGattCallback that forwards each GATT event to one GattServiceListener, appending the
 * hardware type given at construction. On connection it reports onConnecting and starts service
 * discovery; for hardware type "Xirgo" on API 21+, discovery starts only after an MTU request
 * completes. onConnected follows discovery. On disconnection with Bluetooth enabled it starts a
 * wait thread that calls onRetry unless the link came back meanwhile, and mIsConnected is shared
 * between the callback thread and that wait thread.
 */
package com.syrabex.hodinv.eldlib.BTGatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Build;
import android.util.Log;

import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.util.concurrent.TimeUnit;

public class GattServices extends BluetoothGattCallback {
    private GattServiceListener mGattConnectionListner;
    private BluetoothGattCharacteristic mGattCharacteristic;
    /**
     * Counts reconnect timers started since the last service discovery, which resets it.
     */
    private int mRetryCount;
    /**
     * volatile because the wait thread reads it after the GATT callback thread writes it.
     */
    private volatile boolean mIsConnected;
    /**
     * The pending reconnect timer; starting a new one cancels it, so only the latest timer can
     * call onRetry.
     */
    private EldAppWaitThread mCurrentThread;
    /**
     * Hardware type of the device this instance serves, set by the constructor.
     */
    private String mHardwareType;

    public static final int CONNECTION_TIMEOUT_MILLIS = 10000;

    public GattServices(GattServiceListener listener, String hardwareType) {
        mGattConnectionListner = listener;
        mHardwareType = hardwareType;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt bluetoothGatt, int status, int newState) {
        super.onConnectionStateChange(bluetoothGatt, status, newState);
        ConnectionLog.d("CONNECTION", "BLE GATT STATE --->" + newState);
        Log.d("XIRGO", "mGattConnectionListner : " + mGattConnectionListner);

        // Other states, such as connecting and disconnecting, are ignored.
        switch (newState) {
            case BluetoothGatt.STATE_CONNECTED:
                mIsConnected = true;
                mGattConnectionListner.onConnecting();
                if ("Xirgo".equals(mHardwareType)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // requestMtu needs API 21; discovery is deferred to onMtuChanged, which
                        // runs once the MTU exchange ends.
                        int requestMtu = 164;
                        bluetoothGatt.requestMtu(requestMtu);
                    } else {
                        // delay blocks the thread running this callback for 700 ms before
                        // discovery starts.
                        delay(700);
                        bluetoothGatt.discoverServices();
                        mIsConnected = true;
                    }
                } else {
                    delay(700);
                    bluetoothGatt.discoverServices();
                    mIsConnected = true;
                }
                break;
            case BluetoothGatt.STATE_DISCONNECTED:
                // The listener hears of the disconnection before mIsConnected is cleared and any
                // timer starts.
                mGattConnectionListner.onDisconnect();
                ConnectionLog.d("RECONNECT", "onDisconnect");
                if (null != bluetoothGatt) {
                    ConnectionLog.d("XIRGO", "Disconnected from BT DeviceName : " + bluetoothGatt.getDevice().getName() + "  MAC: " + bluetoothGatt.getDevice().getAddress());
                }
                mIsConnected = false;
                // With the adapter off no timer starts, so no onRetry follows this disconnection.
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    startConnectTimer(bluetoothGatt);
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt bluetoothGatt, int status) {
        // status is not checked: even a failed discovery marks the link connected, clears
        // mRetryCount and reports onConnected before the discovery result.
        mIsConnected = true;
        mRetryCount = 0;
        super.onServicesDiscovered(bluetoothGatt, status);
        mGattConnectionListner.onConnected();
        mGattConnectionListner.onServicesDiscovered(bluetoothGatt, status, mHardwareType);
    }

    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic gattCharacteristic, final int status) {
        super.onCharacteristicRead(gatt, gattCharacteristic, status);
        mGattConnectionListner.onCharacteristicRead(gatt, gattCharacteristic, status, mHardwareType);
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        mGattConnectionListner.onCharacteristicWrite(gatt, characteristic, status, mHardwareType);
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        mGattConnectionListner.onCharacteristicChanged(gatt, characteristic, mHardwareType);
    }

    @Override
    public void onDescriptorRead(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(bluetoothGatt, descriptor, status);
        mGattConnectionListner.onDescriptorRead(bluetoothGatt, descriptor, status, mHardwareType);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt bluetoothGatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(bluetoothGatt, descriptor, status);
        mGattConnectionListner.onDescriptorWrite(bluetoothGatt, descriptor, status, mHardwareType);
    }

    @Override
    public void onReliableWriteCompleted(BluetoothGatt bluetoothGatt, int status) {
        super.onReliableWriteCompleted(bluetoothGatt, status);
        mGattConnectionListner.onReliableWriteCompleted(bluetoothGatt, status, mHardwareType);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt bluetoothGatt, int rssi, int status) {
        super.onReadRemoteRssi(bluetoothGatt, rssi, status);
        mGattConnectionListner.onReadRemoteRssi(bluetoothGatt, rssi, status, mHardwareType);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        mGattConnectionListner.onMtuChanged(gatt, mtu, status, mHardwareType);
        // Runs whatever the MTU status, which is how the Xirgo path reaches service discovery.
        gatt.discoverServices();
    }

    /*******************************************************
     *      Internal Purpose Methods
     ********************************************************/

    // Reconnect timer
    private void startConnectTimer(final BluetoothGatt bluetoothGatt) {
        ConnectionLog.d("RECONNECT", "startConnectTimer");
        mRetryCount++;
        // Cancelling only silences the older thread's callback; that thread still sleeps to the
        // end.
        if (mCurrentThread != null) {
            mCurrentThread.cancel();
        }
        // Uses the default 20,000 ms wait of EldAppWaitThread.
        mCurrentThread = new EldAppWaitThread( new WaitCompleteListener() {
            @Override
            public void onWaitComplete() {

                // Example: disconnect at 0 s and reconnect at 5 s; at 20 s mIsConnected is true,
                // so onRetry is skipped.
                if (!mIsConnected) {
                    mIsConnected = false;
                    mGattConnectionListner.onRetry(bluetoothGatt, mHardwareType);
                    ConnectionLog.d("RECONNECT", "onWaitComplete");

                }
            }
        });
        mCurrentThread.start();
    }

    private void delay(long millis) {

        try {
            // An interrupt ends the wait early and is only logged.
            TimeUnit.MILLISECONDS.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }
}
