/*
 * Wraps a payload the factory builds for the VNA_MSG_REC_TOTAL type.
 */
package com.syrabex.hodinv.eldlib.message;

public class EldTotalRecordsMessage extends EldMessage {

    public EldTotalRecordsMessage(byte[] payload) {
        super(payload);
    }
}
