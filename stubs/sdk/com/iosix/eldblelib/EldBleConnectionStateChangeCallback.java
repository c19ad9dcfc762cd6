// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: the connection state callback (0 disconnected, 1 connecting, 2 connected).
package com.iosix.eldblelib;

public abstract class EldBleConnectionStateChangeCallback {
    public abstract void onConnectionStateChange(int newState);
}
