/*
 * Wraps a payload the factory builds for the VNA_MSG_RX_J1939 type.
 */
package com.syrabex.hodinv.eldlib.message;

public class EldMessageRxJ1939 extends EldMessage {

    public EldMessageRxJ1939(byte[] payload) {
        super(payload);
    }
}
