/*
 * Wraps a payload the factory builds for the VNA_MSG_STATS type.
 */
package com.syrabex.hodinv.eldlib.message;

public class EldMessageStatus extends EldMessage {

    EldMessageStatus(byte[] payload) {
        super(payload);
    }
}
