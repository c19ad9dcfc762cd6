package com.syrabex.hodinv.eldlib.message;

import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

/**
 * Use this class to create an instance of EldMessage by instance of EldDatagram received
 * through single arguments public method create(EldDatagram)
 */
public final class EldMessageFactory {

    private EldMessageFactory() {
    }

    /**
     * Returns null for a failed checksum, an empty payload, an unknown type, or an ack shorter
     * than two bytes. Callers must handle null.
     */
    public static EldMessage create(EldDatagram ed) {
        if (ed.isFailed()) return null;

        byte[] payload = ed.getMessageBytes();

        if (payload == null || payload.length == 0) return null;

        // Cases compare the signed type byte, so only types 0 to 127 can match.
        switch (payload[0]) {
            case 0:
                if (payload.length < 2) return null;
                return new EldMessageAck(payload);

            case 110:
                printRawData(ed, payload[0]);

                return new EldHMACRxReceipt(payload);
            case 112:
                printRawData(ed, payload[0]);

                return new EldHMACHashRxReceipt(payload);

            // Types 43 and 46 both produce an OBD2 message.
            case 43:
                return new EldMessageRxOBD2(payload);

            case 6:
                return new EldMessageRxJ1939(payload);

            case 46:
                return new EldMessageRxOBD2(payload);

            case 69:
                return new EldMessagePosition(payload);

            case 9:
                return new EldMesssageRxJ1587(payload);

            case 23:
                return new EldMessageStatus(payload);

            case 80:
                return new EldTotalRecordsMessage(payload);
            case 81:
                return new EldRecBatchMessage(payload);

        }

        return null;
    }

    private static void printRawData(EldDatagram datagram, byte payloadByte) {
        StringBuilder sb = new StringBuilder();

        for (byte b : datagram.getMessageBytes()) {
            sb.append(String.format("%02X ", b));
        }

            ConnectionLog.d("CONNECTION", "Raw Data: " + sb.toString());
            ConnectionLog.d("CONNECTION", "payload--->" + (int) payloadByte);
    }

}
