/*
 * Acknowledgement message whose second payload byte holds the type being acknowledged.
 */
package com.syrabex.hodinv.eldlib.message;

public class EldMessageAck extends EldMessage {

    private final byte mMessageType;

    public byte getAckMessage() {
        return mMessageType;
    }

    public EldMessageAck(byte[] payload) {
        super(payload);
        // Needs at least two payload bytes; the factory checks this before constructing.
        mMessageType = payload[1];
    }
}
