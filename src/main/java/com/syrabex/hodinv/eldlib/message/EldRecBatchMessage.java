/*
 * Wraps a payload the factory builds for the VNA_MSG_REC_BATCH type.
 */
package com.syrabex.hodinv.eldlib.message;

public class EldRecBatchMessage extends EldMessage {

    public EldRecBatchMessage(byte[] payload) {
        super(payload);
    }
}
