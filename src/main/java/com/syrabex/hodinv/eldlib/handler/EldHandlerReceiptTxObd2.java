/*
 * Decodes OBD2 receive messages and type-46 odometer messages into header fields plus a parameter
 * array for the callback. The message type chooses between two payload layouts.
 */
package com.syrabex.hodinv.eldlib.handler;

import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldMessage;

public class EldHandlerReceiptTxObd2 extends EldHandler {
    private Callback mCallback;

    public EldHandlerReceiptTxObd2(Callback callback) {
        mCallback = callback;
    }

    @Override
    public boolean isMessageForHandler(EldMessage message) {
        if (message.getType() == MessageType.VNA_MSG_RX_OBD2 || message.getType() == (MessageType.VNA_MSG_ODOMETER_OBD2)) {
            return true;
        }
        return false;
    }

    @Override
    public void handleMessage(EldMessage message) {
        byte[] payload = message.getPayload();
        byte type = message.getType();
        byte vehicleType = 0;
        byte length = 0;
        byte serviceMode = 0;
        byte pid = 0;
        byte reserved = 0;
        byte reserved2 = 0;
        byte paramcount = 0;
        byte[] params = null;
        // For type 46 no header is read, so vehicleType, length, serviceMode, pid and paramcount
        // stay 0.
        if (type == MessageType.VNA_MSG_ODOMETER_OBD2) {
            // params is the payload with its first byte overwritten by 46.
            params = new byte[payload.length];
            params[0] = MessageType.VNA_MSG_ODOMETER_OBD2;

        } else {
            // Header layout: payload[1] vehicle type, [2] length, [3] service mode, [4] pid, [5]
            // parameter count.
            vehicleType = payload[1];
            length = payload[2];
            serviceMode = payload[3];
            pid = payload[4];
            reserved = payload[6];
            reserved2 = payload[7];
            paramcount = payload[5];
            // Seven header bytes are dropped, so params begins at payload[7]; a 10-byte payload
            // gives payload[7..9].
            params = new byte[payload.length - 7];
        }

        // One loop serves both layouts by branching on the type for each byte.
        for (int i = 0; i < params.length; i++) {
            if (type == MessageType.VNA_MSG_ODOMETER_OBD2) {
                // the first byte keeps the odometer message type
                if (i > 0)
                    params[i] = payload[i];
            } else
                params[i] = payload[i + 7];
        }
        if (mCallback != null) {

            mCallback.onReceiptTxObd2(vehicleType, length, serviceMode, pid, paramcount, params);
        }

    }

    public interface Callback {
        void onReceiptTxObd2(byte vehicleType, byte length, byte serviceMode, byte pid, byte paramcount, byte[] params);
    }

}
