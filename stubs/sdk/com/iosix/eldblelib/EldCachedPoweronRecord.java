// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: a cached power-on record.
package com.iosix.eldblelib;

public class EldCachedPoweronRecord extends EldCachedDataRecord {
    public EldCachedPoweronRecord(int seqNum, long unixTime) {
        super(seqNum, "Poweron", String.valueOf(unixTime));
    }
}
