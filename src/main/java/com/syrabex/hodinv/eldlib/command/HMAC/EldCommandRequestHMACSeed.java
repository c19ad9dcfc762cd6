/*
 * Builds a fixed five-byte request for an HMAC seed that is sent once and expects no
 * acknowledgement, because needAck and isRepeating both return false. The message type and
 * callback go to the base class. The message type is also kept in a boxed field.
 */
package com.syrabex.hodinv.eldlib.command.HMAC;

import android.util.Log;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommandBaseAck;
import com.syrabex.hodinv.eldlib.message.EldDatagram;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldCommandRequestHMACSeed extends EldCommandBaseAck {
    Byte mMessageType;
    public EldCommandRequestHMACSeed(byte messageType, FutureCallback<Boolean> callback) {
        super(messageType, callback);
        this.mMessageType = messageType;
    }

    @Override
    public boolean needAck(){
        return false;
    }

    @Override
    public boolean isRepeating() {
        return false;
    }

    @Override
    public EldDatagram getDatagram() {
        // Bytes 1 to 3 are fixed. The checksum in byte 4 is computed over the fresh array, so byte
        // 0 and byte 4 are still zero when they are summed in.
        final byte[] payload = new byte[5];
        payload[1] = (byte) 0x00;
        payload[2] = (byte) 0x02;
        payload[3] = (byte) 0x6E;
        // checksum is taken before the leading byte is set
        payload[4] = EldMessageUtils.checksum(payload);
        payload[0] = (byte) 0xC0;
        Log.d("HMAC_CHECK", "accessed hmac request datagram");
        return new EldDatagram(payload, false);
    }

}
