/*
 * Wraps a received payload; the factory builds it for VNA_MSG_HMAC_STATE messages.
 */
package com.syrabex.hodinv.eldlib.message;

class EldHMACHashRxReceipt extends EldMessage {

    EldHMACHashRxReceipt(byte[] payload) {
        super(payload);
    }
}
