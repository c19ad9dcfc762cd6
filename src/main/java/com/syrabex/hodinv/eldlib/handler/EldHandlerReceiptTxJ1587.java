/*
 * Accepts the same message type as EldHandlerReceiptJ1587 but reads the pid from two bytes,
 * payload[2] and payload[3], through bytesToWord.
 */
package com.syrabex.hodinv.eldlib.handler;

import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldMessage;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldHandlerReceiptTxJ1587 extends EldHandler {
    private Callback mCallback;

    public EldHandlerReceiptTxJ1587(Callback callback) {
        mCallback = callback;
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        return message.getType() == MessageType.VNA_MSG_RX_J1587;
    }

    @Override
    public void handleMessage(EldMessage message) {
        byte[] payload = message.getPayload();
        byte mid = payload[1];
        int pid = EldMessageUtils.bytesToWord(payload[2], payload[3]);
        // Data starts at payload[4]; a payload shorter than four bytes throws before the callback
        // runs.
        byte[] data = new byte[payload.length - 4];
        for (int i = 0; i < data.length; i++) {
            data[i] = payload[i + 4];
        }
        // Without a callback the decoded fields are dropped.
        if (mCallback != null) {
            mCallback.onReceiptTxJ1587(mid, pid, data);
        }
    }

    public interface Callback {
        void onReceiptTxJ1587(byte mid, int pid, byte[] data);
    }
}
