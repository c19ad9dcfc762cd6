// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: the firmware update progress callback; subclasses call super.
package com.iosix.eldblelib;

public class EldFirmwareUpdateCallback {
    public void onUpdateNotification(String notification) {
    }
}
