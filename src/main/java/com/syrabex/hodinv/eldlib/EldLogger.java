package com.syrabex.hodinv.eldlib;

/**
 * Receives the raw bytes a channel writes to and reads from the device.
 */
public interface EldLogger {
    void logSendToChannel(byte[] data);

    void logReceivedFromChannel(byte[] data);
}
