/*
 * Keeps one lazily created shared instance holding at most one listener. bondDevice passes the
 * adapter to whichever listener is currently registered, and does nothing before register or after
 * unRegister.
 */
package com.syrabex.hodinv.eldlib.manager;

import android.bluetooth.BluetoothAdapter;

public class BondStateManager {
    private static BondStateManager mInstance;

    private BondStateListener mListener;

    /**
     * The first call creates the instance, and every later call returns that same object.
     */
    public static BondStateManager getmInstance() {
        if (mInstance == null) {
            mInstance = new BondStateManager();
        }
        return mInstance;
    }

    /**
     * Overwrites any earlier listener, since only one is kept.
     */
    public void register(BondStateListener listener) {
        mListener = listener;
    }

    public void unRegister() {
        mListener = null;
    }

    public void bondDevice(BluetoothAdapter bluetoothAdapter) {
        if (mListener != null) mListener.bondDevice(bluetoothAdapter);
    }

    public void onWait(int waitCount) {
    }

    public void waitComplete() {
    }

    public void waitThreadStopped() {
    }

    public void connected() {
    }

    public void connecting() {
    }

    public void connectionException() {
    }

    public interface BondStateListener {
        void bondDevice(BluetoothAdapter bluetoothAdapter);
    }
}
