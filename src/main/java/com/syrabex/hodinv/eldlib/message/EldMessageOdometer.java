/*
 * Plain message wrapper keeping the payload and its leading type byte.
 */
package com.syrabex.hodinv.eldlib.message;

public class EldMessageOdometer extends EldMessage {

    public EldMessageOdometer(byte[] payload) {
        super(payload);
    }
}
