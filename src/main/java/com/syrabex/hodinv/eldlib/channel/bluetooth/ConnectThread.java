/*
 * Opens an RFCOMM link to a classic Bluetooth device with the Serial Port Profile UUID, then hands
 * off to the next worker. The constructor either requests bonding for an unbonded device, leaving
 * no socket, or creates the socket. run connects and, unless cancelled, uses the ThreadHolder to
 * start a ProcessingThread with the open socket on success, or a WaitThread on failure or when
 * there is no socket. Connection progress is mirrored into BondStateManager and the shared
 * ConnectionInfo flag.
 */
package com.syrabex.hodinv.eldlib.channel.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.manager.BondStateManager;

import java.io.IOException;
import java.util.UUID;

class ConnectThread extends Thread implements Cancelable {
    // Serial Port Profile UUID
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final BluetoothDevice mDevice;
    private BluetoothSocket mSocket;
    /**
     * Volatile because cancel writes it from another thread. It is only checked after connect
     * returns, so it does not cut a blocking connect short.
     */
    private volatile boolean mCanceled = false;
    /**
     * True when the constructor requested a bond. It selects the last argument passed to
     * WaitThread.
     */
    private boolean mWasBond;
    private BluetoothAdapter mAdapter;
    private  ThreadHolder mThreadHolder;

    public ConnectThread(BluetoothDevice device, BluetoothAdapter adapter, ThreadHolder threadHolder) {
        BluetoothSocket tmp = null;

        mAdapter = adapter;
        mThreadHolder = threadHolder;
        mDevice = device;


        // Get a BluetoothSocket to connect with the given BluetoothDevice, or start bonding if not bonded yet
        try {
            // On KITKAT and later, an unbonded device gets createBond instead of a socket, so
            // mSocket stays null and run goes to a WaitThread. Any exception here also leaves the
            // socket null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                ConnectionLog.d("CONNECTION", "Creating bond, bond state value: " + mDevice.getBondState());
                mDevice.createBond();
                mWasBond = true;
            } else {
                ConnectionLog.d("CONNECTION", "Creating socket, bond state value: " + mDevice.getBondState());
                tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
            }
        } catch (Exception e) {
            ConnectionLog.d("CONNECTION", "Exception in creating socket" + e.getClass().getName() + " " + e.getMessage());
            e.printStackTrace();
        }
        mSocket = tmp;
    }

    @Override
    public void run() {
        if (mSocket != null) {
            // Cancel discovery before connecting
            mAdapter.cancelDiscovery();

            // Discovery was cancelled just before this because an ongoing discovery slows a
            // connection attempt.
            try {
                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception
                ConnectionLog.d("CONNECTION", "On Connection Run");
                ConnectionLog.d("CONNECTION", "Trying to connect");
                BondStateManager.getmInstance().connecting();
                mSocket.connect();
                // Reached only if connect returns without throwing. ConnectionInfo is set and the
                // holder is told before the cancel flag is checked.
                BondStateManager.getmInstance().connected();

                ConnectionInfo.getConnectionInfo().setmIsBluetoothConnected(true);
                mThreadHolder.onConnect();

                ConnectionLog.d("CONNECTION", "Connection Successful");

                if (mDevice != null) {

                    ConnectionLog.d("CONNECTION", "Connected to DeviceName : " + mDevice.getName() + "  MAC: " + mDevice.getAddress());

                }

            } catch (IOException connectException) {
                // Unable to connect; close the socket and get out
                BondStateManager.getmInstance().connectionException();
                ConnectionLog.d("CONNECTION", "Exception in connection" + connectException.getClass().getName() + " " + connectException.getMessage());
                connectException.printStackTrace();
                try {
                    mSocket.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                    ConnectionLog.d("CONNECTION", "Exception on closing connection" + closeException.getClass().getName() + " " + closeException.getMessage());
                }
                // A failed connect is retried through a WaitThread unless the thread was
                // cancelled, which ends the chain.
                if(!mCanceled) {
                    mThreadHolder.startThread(new WaitThread(mAdapter, mDevice.getAddress(), mThreadHolder));
                }
                return;
            }
            // Do work to manage the connection (in a separate thread)
            if(!mCanceled) {
                // Ownership of the socket passes to the ProcessingThread, so it is not closed
                // here.
                mThreadHolder.startThread(new ProcessingThread(mAdapter, mDevice.getAddress(), mSocket, mThreadHolder));
            } else {
                // If cancelled after a successful connect, nobody takes the socket, so the flag is
                // reset and the socket is closed.
                ConnectionInfo.getConnectionInfo().setmIsBluetoothConnected(false);
                try {
                    mSocket.close();
                } catch (IOException closeException) {
                    closeException.printStackTrace();
                }
            }

        } else {
            ConnectionLog.d("CONNECTION", "Socket null on connection");
            if(!mCanceled) {
                // Passes 10000 if a bond was requested, otherwise 20000.
                mThreadHolder.startThread(new WaitThread(mAdapter, mDevice.getAddress(), mThreadHolder, mWasBond ? 10000 : 20000));
            }
        }
    }

    @Override
    public void cancel() {
        mCanceled = true;
    }
}
