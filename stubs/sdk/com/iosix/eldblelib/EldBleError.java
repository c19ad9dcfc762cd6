// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: result codes of the SDK's device commands.
package com.iosix.eldblelib;

public enum EldBleError {
    SUCCESS,
    NOT_CONNECTED
}
