/*
 * Waits a fixed time and then tries to reconnect to the device at mAddress: if a bonded device
 * with that address exists it starts a ConnectThread through the ThreadHolder, otherwise it asks
 * BondStateManager to bond and starts another WaitThread with the default wait. BondStateManager
 * is told when the wait starts, completes or is interrupted.
 */
package com.syrabex.hodinv.eldlib.channel.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.manager.BondStateManager;

import java.util.Set;

public class WaitThread extends Thread implements Cancelable {
    private final BluetoothAdapter mAdapter;
    private final String mAddress;
    private final ThreadHolder mThreadHolder;
    private final int mTimeout;
    private volatile boolean mRunning = true;

    public final static int RESCAN_WAIT = 20 * 1000;
    public final static int BOND_WAIT = 10 * 1000;

    public WaitThread(BluetoothAdapter adapter, String address, ThreadHolder threadHolder) {
        mAdapter = adapter;
        mAddress = address;
        mThreadHolder = threadHolder;
        mTimeout = RESCAN_WAIT;
    }

    public WaitThread(BluetoothAdapter adapter, String address, ThreadHolder threadHolder, int timeout) {
        mAdapter = adapter;
        mAddress = address;
        mThreadHolder = threadHolder;
        mTimeout = timeout;
    }

    @Override
    public void run() {
        ConnectionLog.d("CONNECTION", "Wait Thread Started");
        // Reports 20 for the default RESCAN_WAIT and 10 for every other timeout, including values
        // other than BOND_WAIT.
        BondStateManager.getmInstance().onWait(mTimeout == RESCAN_WAIT ? 20 : 10);
        mThreadHolder.onWaiting();

        try {
            Thread.sleep(mTimeout);
            BondStateManager.getmInstance().waitComplete();
            ConnectionLog.d("CONNECTION", "Waiting completed");

            if (mRunning) {
                Set<BluetoothDevice> devices = mAdapter.getBondedDevices();
                BluetoothDevice neededDevice = null;

                for (BluetoothDevice device : devices) {
                    if (mAddress.equals(device.getAddress())) {
                        neededDevice = device;
                    }
                }

                // mRunning is checked again because cancel may run during the scan; a cancelled
                // thread starts nothing.
                if (neededDevice != null && mRunning) {
                    ConnectThread connectThread = new ConnectThread(neededDevice, mAdapter, mThreadHolder);
                    connectThread.setPriority(Thread.MAX_PRIORITY);
                    mThreadHolder.startThread(connectThread);
                } else if (mRunning) {
                    BondStateManager.getmInstance().bondDevice(mAdapter);
                    // Retries keep chaining 20 s WaitThreads until the device shows up as bonded
                    // or the thread is cancelled.
                    mThreadHolder.startThread(new WaitThread(mAdapter, mAddress, mThreadHolder));
                }
            }
        } catch (InterruptedException e) {
            BondStateManager.getmInstance().waitThreadStopped();
            ConnectionLog.d("CONNECTION", "Exception in waiting thread");
            e.printStackTrace();
        }

    }

    /**
     * Only clears the flag and does not interrupt the sleep, so a cancel takes effect when the
     * wait ends, and then nothing new is started.
     */
    @Override
    public void cancel() {
        mRunning = false;
    }
}
