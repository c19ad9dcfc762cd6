/*
 * Base for the channel's states. It forwards each BleStepsHandler call to the owning handler,
 * normally the BleChannel, but event calls pass only between start() and close(). Late scan
 * results, GATT events or alarms from a replaced state therefore cannot change the channel. Each
 * state has its own main-looper handler, which close() empties so subclass timeouts stop.
 */
package com.syrabex.hodinv.eldlib.channel.ble;

import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public abstract class BleChannelState implements BleStepsHandler {
    protected final BleStepsHandler mStepsHandler;
    protected final Handler mHandler;
    /**
     * Volatile because GATT and scan callbacks can check it off the main thread.
     */
    private volatile boolean mOpened = false;

    public BleChannelState(BleStepsHandler handler) {
        mStepsHandler = handler;
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Subclasses that override this or start() call super so the gate and the handler clean-up
     * still happen.
     */
    public void close() {
        mOpened = false;
        mHandler.removeCallbacksAndMessages(null);
    }

    public void start() {
        mOpened = true;
    }

    @Override public void postNewState(BleChannelState newState) {
        if(mOpened) {
            mStepsHandler.postNewState(newState);
        }
    }

    /**
     * The query methods (context, filter, reconnect rate) are not gated and work in any state.
     */
    @Override public Context getContext() {
        return mStepsHandler.getContext();
    }

    @Override public String getFilter() {
        return mStepsHandler.getFilter();
    }

    @Override public void postReady(BluetoothGatt gatt) {
        if(mOpened) {
            mStepsHandler.postReady(gatt);
        }
    }

    /**
     * Not gated, so closing a GATT during close() still clears the channel's reference.
     */
    @Override public void postGattClosed() {
        mStepsHandler.postGattClosed();
    }

    @Override public void onRead(byte[] send) {
        if(mOpened) {
            mStepsHandler.onRead(send);
        }
    }

    @Override public void postWaiting() {
        if(mOpened) {
            mStepsHandler.postWaiting();
        }
    }

    @Override
    public void deviceWasFound(boolean bFound) {
        if(mOpened) {
            mStepsHandler.deviceWasFound(bFound);
        }
    }

    @Override public long getReconnectRate() {
        return mStepsHandler.getReconnectRate();
    }

    @Override public void acquireWakeLock() {
        if(mOpened) {
            mStepsHandler.acquireWakeLock();
        }
    }

    @Override public void releaseWakeLock() {
        if(mOpened) {
            mStepsHandler.releaseWakeLock();
        }
    }
}
