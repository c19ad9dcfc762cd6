/*
 * Wraps a received payload; the factory builds it for VNA_MSG_HMAC_SEED messages.
 */
package com.syrabex.hodinv.eldlib.message;

class EldHMACRxReceipt extends EldMessage {

    public EldHMACRxReceipt(byte[] payload) {
        super(payload);
    }
}
