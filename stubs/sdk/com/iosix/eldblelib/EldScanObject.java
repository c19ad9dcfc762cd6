// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: one ELD found by a scan.
package com.iosix.eldblelib;

public class EldScanObject {
    private final String mDeviceId;

    public EldScanObject(String deviceId) {
        mDeviceId = deviceId;
    }

    /** The device's Bluetooth address without colons. */
    public String getDeviceId() {
        return mDeviceId;
    }
}
