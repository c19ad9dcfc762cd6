/*
 * Wraps a caller-supplied hash in a 36-byte frame that is sent once with no acknowledgement.
 */
package com.syrabex.hodinv.eldlib.command.HMAC;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommandBaseAck;
import com.syrabex.hodinv.eldlib.message.EldDatagram;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldHCommandMACHashRequest extends EldCommandBaseAck {

    private byte[] mHashValue;

    public EldHCommandMACHashRequest(byte messageType, FutureCallback<Boolean> callback, final byte[] hashValue) {
        super(messageType, callback);
        mHashValue = hashValue;
    }

    @Override
    public boolean isRepeating() {
        return false;
    }

    @Override
    public boolean needAck() {
        return false;
    }

    @Override
    public EldDatagram getDatagram() {
        final byte[] payload = new byte[36];
        payload[0] = 0;
        // The value 34 equals the count of bytes after the type byte: 32 hash bytes, the 0x6F
        // opcode and the checksum.
        payload[1] = (byte) 34;
        payload[2] = (byte) 0x6F;
        // mHashValue must hold at least 32 bytes or arraycopy throws. Any bytes past 32 are
        // ignored.
        System.arraycopy(mHashValue, 0, payload, 3, 32);
        // The checksum is computed while byte 35 is still zero.
        payload[35] = EldMessageUtils.checksum(payload);
        return new EldDatagram(payload, true);
    }


}
