// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: a cached engine-on record.
package com.iosix.eldblelib;

public class EldCachedEngineonRecord extends EldCachedDataRecord {
    public EldCachedEngineonRecord(int seqNum, long unixTime) {
        super(seqNum, "Engineon", String.valueOf(unixTime));
    }
}
