/*
 * Base for commands that wait for an ack: needAck is always true, and an ack matches when its
 * getAckMessage value equals the message type given to the constructor. Subclasses still supply
 * the datagram.
 */
package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.message.EldMessageAck;

public abstract class EldCommandBaseAck extends EldCommand {
    private final byte mMessageType;

    public EldCommandBaseAck(byte messageType, FutureCallback<Boolean> result) {
        super(result);
        mMessageType = messageType;
    }

    public byte getmMessageType() {
        return mMessageType;
    }

    @Override
    public boolean doesAckMatch(EldMessageAck ack) {
        return mMessageType == ack.getAckMessage();
    }

    @Override
    public boolean needAck() {
        return true;
    }
}
