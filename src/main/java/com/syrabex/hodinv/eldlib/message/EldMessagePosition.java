/*
 * Wraps a payload the factory builds for the VNA_MSG_POSITION type.
 */
package com.syrabex.hodinv.eldlib.message;

public class EldMessagePosition extends EldMessage {

    EldMessagePosition(byte[] payload) {
        super(payload);
    }
}
