/*
 * Extracts two odometer bytes from type-46 messages; EldHandlerReceiptTxObd2 also accepts that
 * type.
 */
package com.syrabex.hodinv.eldlib.handler;

import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldMessage;

public class EldHandlerOdometer extends EldHandler {
    private Callback mCallback;

    public EldHandlerOdometer(Callback callback) {
        mCallback = callback;
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        return message.getType() == MessageType.VNA_MSG_ODOMETER;
    }

    @Override
    public void handleMessage(EldMessage message) {
        byte[] payload = message.getPayload();
        // Copies payload[3] and payload[4] unchanged into a new two-byte array, so the payload
        // needs at least five bytes.
        byte[] distance = new byte[2];
        distance[0] = payload[3];
        distance[1] = payload[4];
        // With a null callback the message is a no-op.
        if (mCallback != null) {
            mCallback.onReceiptOdometer(distance);
        }
    }

    public interface Callback {
        void onReceiptOdometer(byte[] distance);
    }
}
