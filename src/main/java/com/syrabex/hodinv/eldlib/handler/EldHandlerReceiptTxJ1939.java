/*
 * Decodes received J1939 frames into priority, a three-byte pgn, source and destination addresses,
 * a length byte and the data that follows, then logs the pgn and passes everything to the
 * callback.
 */
package com.syrabex.hodinv.eldlib.handler;

import android.util.Log;

import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldMessage;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldHandlerReceiptTxJ1939  extends EldHandler {

    private Callback mCallback;

    public EldHandlerReceiptTxJ1939(Callback callback) {
        mCallback = callback;
    }

    public boolean isMessageForHandler(EldMessage message) {
        return message.getType() == MessageType.VNA_MSG_RX_J1939;
    }

    public void handleMessage(EldMessage message) {
        byte[] payload = message.getPayload();
        byte priority = payload[1];
        // The pgn is built from payload[2..4], with 0 as the first of the four bytes.
        long pgn = EldMessageUtils.bytesToDWord(0, payload[2], payload[3], payload[4]);
        byte sourceAddress = payload[5];
        byte destinationAddress = payload[6];
        byte knownDaLength = payload[7];
        // The header is eight bytes, so a 12-byte payload leaves 4 data bytes.
        byte[] data = new byte[payload.length - 8];
        for (int i = 0; i < data.length; i++) {
            data[i] = payload[i + 8];
        }
        // Logged for every message, even when there is no callback.
        Log.d("CONNECTION","pgn--->"+pgn);
        if (mCallback != null) {
            mCallback.onReceiptTxJ1939(priority, pgn, sourceAddress, destinationAddress, knownDaLength, data);
        }
    }

    public interface Callback {
        void onReceiptTxJ1939(byte priority, long pgn, byte sourceAddress, byte destinationAddress, byte knownDaLength, byte[] data);
    }
}
