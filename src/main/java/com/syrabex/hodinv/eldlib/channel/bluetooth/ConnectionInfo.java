/*
 * Lazily created shared flag that tells whether a classic Bluetooth link is up. It starts false.
 * ConnectThread sets it when a socket connects and clears it when a cancelled thread drops its
 * socket.
 */
package com.syrabex.hodinv.eldlib.channel.bluetooth;

public class ConnectionInfo {
    private static ConnectionInfo mConnectionInfo;
    private boolean mIsBluetoothConnected;

    public ConnectionInfo(){
        mIsBluetoothConnected = false;
    }

    public static ConnectionInfo getConnectionInfo(){
        if(mConnectionInfo == null) {
            mConnectionInfo = new ConnectionInfo();
        }
        return mConnectionInfo;
    }

    public boolean getIsAlreadyConnected(){
        return mIsBluetoothConnected;
    }

    public void setmIsBluetoothConnected(boolean val){
        mIsBluetoothConnected = val;
    }
}
