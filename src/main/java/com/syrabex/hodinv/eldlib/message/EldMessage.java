package com.syrabex.hodinv.eldlib.message;

/**
 * Base class for all inbound messages. The payload keeps the type byte at index 0.
 */
public class EldMessage {
    private byte mType;
    private byte[] mPayload;

    /**
     * Creates an inbound message
     *
     * @param payload where the first byte contains message type and the rest are actual data bytes
     */
    EldMessage(byte[] payload) {
        // An empty payload throws here, so EldMessageFactory rejects empty payloads before
        // construction.
        mPayload = payload;
        mType = payload[0];
    }

    public byte getType() {
        return mType;
    }

    public byte[] getPayload() {
        return mPayload;
    }
}
