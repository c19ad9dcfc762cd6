/*
 * Abstraction over a device link where callers register read and status callbacks, a reconnect
 * interval and a logger, open it, write raw bytes and close it.
 */
package com.syrabex.hodinv.eldlib.channel;

import com.syrabex.hodinv.eldlib.EldLogger;

/**
 * Defines an interface to communicate with the device.
 */
public interface EldChannel {
    void setOnRead(OnReadCallback callback);

    void setReconnectRate(long ms);

    void open();

    void writeBytes(byte[] data);

    void setStatusCallback(EldStatusListener eldStatusListener);

    void close();

    void setLogger(EldLogger eldLogger);

    interface OnReadCallback {
        void onRead(byte[] data);
    }
}
