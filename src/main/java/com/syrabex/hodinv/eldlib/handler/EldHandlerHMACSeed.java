/*
 * Forwards the payload of each seed message to the callback.
 */
package com.syrabex.hodinv.eldlib.handler;

import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldMessage;

/**
 * eldhandler handler for hmac seed
 */
public class EldHandlerHMACSeed extends EldHandler {

    /**
     * Must be non-null, since handleMessage calls it without a check.
     */
    private Callback mCallback;

    public EldHandlerHMACSeed(Callback callback) {
        mCallback = callback;
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        return message.getType() == MessageType.VNA_MSG_HMAC_SEED;
    }

    @Override
    public void handleMessage(EldMessage message) {
        // The payload array is passed whole, with no offset applied.
        mCallback.onReceivedHMACSeed(message.getPayload());
    }

    public interface Callback {
        void onReceivedHMACSeed(byte[] seed);
    }
}
