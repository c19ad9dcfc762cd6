/*
 * Scans up to 10 seconds for the device whose address equals the channel's filter. The first
 * matching result stores the device and runs mOnDoneScan at once; otherwise the timeout runs it
 * with no device. mOnDoneScan stops the scan, reports the outcome through deviceWasFound, and
 * moves to connecting or, if nothing was found, to the delay state. A missing or disabled adapter
 * goes straight to the delay state.
 */
package com.syrabex.hodinv.eldlib.channel.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public class BleStateScanning extends BleChannelState {

    private BluetoothDevice mDevice = null;
    public BleStateScanning(BleStepsHandler handler) {
        super(handler);
    }

    private BluetoothAdapter.LeScanCallback mCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Results can keep arriving before the scan stops; the null check lets only the first
            // match act.
            if(mDevice == null && device.getAddress().equals(getFilter())) {
                mDevice = device;
                // Removing the pending timeout makes mOnDoneScan run once.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.post(mOnDoneScan);
            }
        }
    };

    private Runnable mOnDoneScan = new Runnable() {
        @Override
        public void run() {
            final BluetoothAdapter bluetoothAdapter = BleHelper.getBluetoothAdapter(getContext());
            if(bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(mCallback);
            }
            mHandler.removeCallbacksAndMessages(null); // drop the pending scan timeout
            if(mDevice == null) {
                deviceWasFound(false);
                postNewState(new BleStateDelay(mStepsHandler));
            } else {
                deviceWasFound(true);
                postNewState(new BleStateConnect(mStepsHandler, mDevice));
            }
        }
    };

    @Override public void start() {
        super.start();
        final BluetoothAdapter bluetoothAdapter = BleHelper.getBluetoothAdapter(getContext());
        if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            postNewState(new BleStateDelay(mStepsHandler));
        } else {
            // if after 10 seconds there's no device, schedule to try again later
            mHandler.postDelayed(mOnDoneScan, 10000);
            bluetoothAdapter.startLeScan(mCallback);
        }
    }

    /**
     * Stopping the scan on close ends the callbacks; super has already removed any pending
     * mOnDoneScan.
     */
    @Override public void close() {
        super.close();
        final BluetoothAdapter bluetoothAdapter = BleHelper.getBluetoothAdapter(getContext());
        if(bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(mCallback);
        }
    }
}
