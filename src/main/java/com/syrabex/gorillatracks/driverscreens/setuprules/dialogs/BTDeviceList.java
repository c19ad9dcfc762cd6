/*
 * Plain holder for one scanned Bluetooth device. It pairs the device's address string and its
 * BluetoothDevice handle with the signal strength (RSSI) from the scan. Each value is set and read
 * through matching getters and setters, and nothing is validated.
 */
package com.syrabex.gorillatracks.driverscreens.setuprules.dialogs;

import android.bluetooth.BluetoothDevice;

public class BTDeviceList {

    private String mBTDeviceAddress;
    private BluetoothDevice mBluetoothDevice;
    private int mDeviceName;
    private int mRssi;

    public String getmBTDeviceAddress() {
        return mBTDeviceAddress;
    }

    public void setmBTDeviceAddress(String mBTDeviceAddress) {
        this.mBTDeviceAddress = mBTDeviceAddress;
    }

    public BluetoothDevice getmBluetoothDevice() {
        return mBluetoothDevice;
    }

    public void setmBluetoothDevice(BluetoothDevice mBluetoothDevice) {
        this.mBluetoothDevice = mBluetoothDevice;
    }

    public int getmRssi() {
        return mRssi;
    }

    public void setmRssi(int mRssi) {
        this.mRssi = mRssi;
    }
}
