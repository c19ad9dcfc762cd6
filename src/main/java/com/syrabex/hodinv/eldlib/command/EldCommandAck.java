/*
 * Command whose two-byte datagram is 0 followed by the given message type, so type 5 gives {0, 5}.
 * It waits for no ack, and the inherited doesAckMatch always returns false.
 */
package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.message.EldDatagram;

public class EldCommandAck extends EldCommand {
    private final byte mMessageType;

    public EldCommandAck(FutureCallback<Boolean> result, byte messageType) {
        super(result);
        mMessageType = messageType;
    }

    @Override
    public EldDatagram getDatagram() {
        return new EldDatagram(new byte[]{0, mMessageType});
    }

    @Override
    public boolean needAck() {
        return false;
    }
}
