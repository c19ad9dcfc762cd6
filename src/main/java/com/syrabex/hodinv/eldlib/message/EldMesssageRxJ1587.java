/*
 * Wraps a payload the factory builds for the VNA_MSG_RX_J1587 type.
 */
package com.syrabex.hodinv.eldlib.message;

public class EldMesssageRxJ1587 extends EldMessage {

    EldMesssageRxJ1587(byte[] payload) {
        super(payload);
    }
}
