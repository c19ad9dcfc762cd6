/*
 * Pairs a device found by BleHelper's scan with the RSSI of the first matching advertisement that
 * was recorded.
 */
package com.syrabex.hodinv.eldlib.channel.ble;

import android.bluetooth.BluetoothDevice;

public class BleScanItem {
    private final BluetoothDevice mDevice;
    private final int mRssi;

    public BleScanItem(BluetoothDevice device, int rssi) {
        mDevice = device;
        mRssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }

    public int getRssi() {
        return mRssi;
    }

}
