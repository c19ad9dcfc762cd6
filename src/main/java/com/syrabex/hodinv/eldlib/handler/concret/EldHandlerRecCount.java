/*
 * Reports the total record count carried by a VNA_MSG_REC_TOTAL message to a subclass through
 * onRecCount.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.handler.EldHandler;
import com.syrabex.hodinv.eldlib.message.EldMessage;

public abstract class EldHandlerRecCount extends EldHandler {
    @Override
    public boolean isMessageForHandler(EldMessage message) {
        return message.getType() == MessageType.VNA_MSG_REC_TOTAL;
    }

    @Override
    public void handleMessage(EldMessage message) {
        byte[] payload = message.getPayload();
        // A null or short payload is dropped. Otherwise bytes 1..4 form a big-endian int with byte
        // 0 skipped, so 00 00 00 01 2C gives 300.
        if (payload == null || payload.length < 5) {
            return;
        }
        onRecCount(msbbufto32(payload));
    }

    private int msbbufto32(byte[] b) {
        int x;
        x = (b[1] & 0xFF);
        x = (x << 8) | (b[2] & 0xFF);
        x = (x << 8) | (b[3] & 0xFF);
        x = (x << 8) | (b[4] & 0xFF);
        return x;
    }

    public abstract void onRecCount(int recCount);
}
