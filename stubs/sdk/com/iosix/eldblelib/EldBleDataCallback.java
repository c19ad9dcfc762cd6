// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: the callback that receives each record the connected ELD broadcasts.
package com.iosix.eldblelib;

public abstract class EldBleDataCallback {
    public abstract void OnDataRecord(EldBroadcast broadcast, EldBroadcastTypes type);
}
