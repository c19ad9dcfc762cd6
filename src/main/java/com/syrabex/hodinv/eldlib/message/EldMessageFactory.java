/*
 * Turns a decoded datagram into a typed message by switching on the first payload byte, which is
 * the message type. A datagram flagged as failed, an empty payload, an ack shorter than two bytes
 * or an unlisted type yields null, so callers must check the result. HMAC seed and state payloads
 * are also logged in hex before being wrapped.
 */
package com.syrabex.hodinv.eldlib.message;

import com.syrabex.hodinv.eldlib.channel.ConnectionLog;
import com.syrabex.hodinv.eldlib.consts.MessageType;

/**
 * Use this class to create an instance of EldMessage by instance of EldDatagram received
 * through single arguments public method create(EldDatagram)
 */
public final class EldMessageFactory {

    /**
     * Private constructor; instances are not needed because create is static.
     */
    private EldMessageFactory() {
    }

    public static EldMessage create(EldDatagram ed) {
        if (ed.isFailed()) return null;

        byte[] payload = ed.getMessageBytes();

        // A datagram of exactly three decoded bytes (length header plus checksum) leaves an empty
        // payload with no type byte to switch on.
        if (payload == null || payload.length == 0) return null;

        switch (payload[0]) {
            case MessageType.VNA_MSG_ACK:
                // The ack constructor reads payload[1], so a one-byte ack would throw without this
                // guard.
                if (payload.length < 2) return null;
                return new EldMessageAck(payload);

            case MessageType.VNA_MSG_HMAC_SEED:
                printRawData(ed, payload[0]);

                return new EldHMACRxReceipt(payload);
            case MessageType.VNA_MSG_HMAC_STATE:
                printRawData(ed, payload[0]);

                return new EldHMACHashRxReceipt(payload);

            case MessageType.VNA_MSG_RX_OBD2:
                return new EldMessageRxOBD2(payload);

            case MessageType.VNA_MSG_RX_J1939:
                return new EldMessageRxJ1939(payload);

            // Odometer messages are wrapped in the same class as OBD2 receive messages.
            case MessageType.VNA_MSG_ODOMETER_OBD2:
                return new EldMessageRxOBD2(payload);

            case MessageType.VNA_MSG_POSITION:
                return new EldMessagePosition(payload);

            case MessageType.VNA_MSG_RX_J1587:
                return new EldMesssageRxJ1587(payload);

            case MessageType.VNA_MSG_STATS:
                return new EldMessageStatus(payload);

            case MessageType.VNA_MSG_REC_TOTAL:
                return new EldTotalRecordsMessage(payload);
            case MessageType.VNA_MSG_REC_BATCH:
                return new EldRecBatchMessage(payload);

        }

        return null;
    }

    /**
     * Logs the payload as space-separated hex, and the type byte cast to a signed int, so 0xC0
     * would print as -64.
     */
    private static void printRawData(EldDatagram datagram, byte payloadByte) {
        StringBuilder sb = new StringBuilder();

        for (byte b : datagram.getMessageBytes()) {
            sb.append(String.format("%02X ", b));
        }

            ConnectionLog.d("CONNECTION", "Raw Data: " + sb.toString());
            ConnectionLog.d("CONNECTION", "payload--->" + (int) payloadByte);
    }

}
