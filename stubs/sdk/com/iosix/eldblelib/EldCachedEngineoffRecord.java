// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: a cached engine-off record.
package com.iosix.eldblelib;

public class EldCachedEngineoffRecord extends EldCachedDataRecord {
    public EldCachedEngineoffRecord(int seqNum, long unixTime) {
        super(seqNum, "Engineoff", String.valueOf(unixTime));
    }
}
