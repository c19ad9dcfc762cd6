// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: the kinds of record an ELD broadcasts.
package com.iosix.eldblelib;

public enum EldBroadcastTypes {
    ELD_DATA_RECORD,
    ELD_BUFFER_RECORD,
    ELD_CACHED_RECORD
}
