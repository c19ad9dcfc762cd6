// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: the ELD's report of the sequence numbers it holds in its record buffer.
package com.iosix.eldblelib;

public class EldBufferRecord extends EldBroadcast {
    private final int mStartSeqNo;
    private final int mEndSeqNo;

    public EldBufferRecord(int startSeqNo, int endSeqNo) {
        super(EldBroadcastTypes.ELD_BUFFER_RECORD, "Buffer: " + startSeqNo + "," + endSeqNo);
        mStartSeqNo = startSeqNo;
        mEndSeqNo = endSeqNo;
    }

    public int getStartSeqNo() {
        return mStartSeqNo;
    }

    public int getEndSeqNo() {
        return mEndSeqNo;
    }
}
