/*
 * Wraps payloads the factory builds for both VNA_MSG_RX_OBD2 and VNA_MSG_ODOMETER_OBD2.
 */
package com.syrabex.hodinv.eldlib.message;

public class EldMessageRxOBD2 extends EldMessage {

    public EldMessageRxOBD2(byte[] payload) {
        super(payload);
    }
}
