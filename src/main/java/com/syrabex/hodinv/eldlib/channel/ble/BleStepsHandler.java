/*
 * The calls through which states drive the channel: post the next state, report connection
 * progress, read settings and manage the wake lock. It extends OnReadCallback so notification
 * bytes travel the same way.
 */
package com.syrabex.hodinv.eldlib.channel.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.syrabex.hodinv.eldlib.channel.EldChannel;

public interface BleStepsHandler extends EldChannel.OnReadCallback {
    void postNewState(BleChannelState s);
    Context getContext();
    String getFilter();
    void postReady(BluetoothGatt gatt);
    void postWaiting();
    void postGattClosed();
    void deviceWasFound(boolean bFound);
    long getReconnectRate();
    void acquireWakeLock();
    void releaseWakeLock();
}
