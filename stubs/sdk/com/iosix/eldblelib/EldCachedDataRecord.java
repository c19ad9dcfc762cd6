// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: the base of the records an ELD keeps in its buffer until they are deleted.
package com.iosix.eldblelib;

public class EldCachedDataRecord extends EldBroadcast {
    private final int mSeqNum;
    private final String mRecType;

    protected EldCachedDataRecord(int seqNum, String recType, String values) {
        super(EldBroadcastTypes.ELD_CACHED_RECORD, "Record: " + recType + "," + values + "," + seqNum);
        mSeqNum = seqNum;
        mRecType = recType;
    }

    public int getSeqNum() {
        return mSeqNum;
    }

    public String getRecType() {
        return mRecType;
    }
}
