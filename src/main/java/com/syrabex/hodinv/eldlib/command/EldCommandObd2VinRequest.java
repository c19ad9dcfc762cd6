/*
 * Fixed eight-byte request whose first byte 0x2A is also the ack type it waits for; it has no
 * callback, so setResult does nothing.
 */
package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.message.EldDatagram;

public class EldCommandObd2VinRequest extends EldCommandBaseAck {
    public EldCommandObd2VinRequest() {
        super((byte) 0x2A, null);
    }

    @Override
    public EldDatagram getDatagram() {
        return new EldDatagram(new byte[]{0x2A, (byte) 0, (byte) 0x01, (byte) 0xF1, (byte) 0x06, (byte) 0x77, (byte) 0x09, (byte) 0x02});
    }
}
