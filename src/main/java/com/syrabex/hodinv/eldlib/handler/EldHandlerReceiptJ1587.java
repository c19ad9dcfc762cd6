/*
 * Splits a received J1587 message into mid, pid and trailing data, and logs the pid before calling
 * the callback; EldHandlerDistanceJ1587 and EldHandlerVelocityJ1587 build on it.
 */
package com.syrabex.hodinv.eldlib.handler;

import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldMessage;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldHandlerReceiptJ1587 extends EldHandler {

    private Callback mCallback;

    public EldHandlerReceiptJ1587(Callback callback) {
        mCallback = callback;
    }

    public boolean isMessageForHandler(EldMessage message) {
        return message.getType() == MessageType.VNA_MSG_RX_J1587;
    }

    public void handleMessage(EldMessage message) {
        byte[] payload = message.getPayload();
        byte mid = payload[1];
        // Payload[2] is skipped; the pid comes from the single byte at payload[3].
        int pid = EldMessageUtils.byteToDword(payload[3]);
        // Data is everything after the four header bytes, so a 9-byte payload gives 5 data bytes.
        byte[] data = new byte[payload.length - 4];
        for (int i = 0; i < data.length; i++) {
            data[i] = payload[i + 4];
        }

        if (mCallback != null) {
            ConnectionLog.writeJ1587Log("Received pid-->" + pid);
            mCallback.onReceiptJ1587(mid, pid, data);
        }
     }

    public interface Callback {
        void onReceiptJ1587(byte mid, int pid, byte[] data);
    }
}
