/*
 * Keeps one process-wide instance that forwards firmware-update notification strings to the last
 * registered callback, dropping them while none is registered.
 */
package com.syrabex.hodinv.eldlib.iosix;

import com.iosix.eldblelib.EldFirmwareUpdateCallback;

public class IosixFirmwareUpdateStatusBroadCast {
    private static IosixFirmwareUpdateStatusBroadCast mInstance;
    private EldFirmwareUpdateCallback mEldFirmwareUpdateCallback;

    public static IosixFirmwareUpdateStatusBroadCast getmInstance() {
        if (mInstance == null) {
            mInstance = new IosixFirmwareUpdateStatusBroadCast();
        }
        return mInstance;
    }

    /**
     * Replaces any earlier callback, so only one listener gets updates.
     */
    public void register(EldFirmwareUpdateCallback pEldFirmwareUpdateCallback) {
        mEldFirmwareUpdateCallback = pEldFirmwareUpdateCallback;
    }

    public void updateStatus(String pMessage) {
        if (mEldFirmwareUpdateCallback != null) {
            mEldFirmwareUpdateCallback.onUpdateNotification(pMessage);
        }
    }
}
