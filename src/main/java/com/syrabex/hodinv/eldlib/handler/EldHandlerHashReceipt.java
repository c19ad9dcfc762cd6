/*
 * Reports whether HMAC is enabled, read from an HMAC state message.
 */
package com.syrabex.hodinv.eldlib.handler;

import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldMessage;

public class EldHandlerHashReceipt extends EldHandler{

    /**
     * Called without a null check.
     */
    private Callback mCallback;

    public EldHandlerHashReceipt(Callback callback) {
        mCallback = callback;
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        return message.getType()== MessageType.VNA_MSG_HMAC_STATE;
    }

    @Override
    public void handleMessage(EldMessage message) {
        byte[] postStatus = message.getPayload();
        // Only a value of exactly 1 in the second payload byte means enabled, and the payload
        // needs at least two bytes.
        boolean isHMAC = postStatus[1] == 1;
        mCallback.isHMACEnabled(isHMAC);
    }

    public interface Callback {
        void isHMACEnabled(boolean enabled);
    }
}
