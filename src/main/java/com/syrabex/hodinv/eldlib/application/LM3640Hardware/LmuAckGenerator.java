/*
 * Builds fixed byte frames for acknowledgements and parameter requests, all framed the same way:
 * 0xF9 (LmuConstants.START_FLAG) first and 0xFA (END_FLAG) last. Just before the end flag sits a
 * checksum, built by chaining crc8Cal from 0 over every byte between the flags. In each frame,
 * byte 2 equals the count of bytes between it and the checksum. Adding a payload byte therefore
 * means raising byte 2, enlarging the array and extending the checksum loop. All builders are
 * static and share no state.
 */
package com.syrabex.hodinv.eldlib.application.LM3640Hardware;

public class LmuAckGenerator {
    /**
     * Fixed 15-byte frame with no input; the checksum covers bytes 1 to 12 and lands at byte 13.
     */
    public static byte[] getManagementServiceStatusAck() {
        byte[] ack = new byte[15];
        ack[0] = (byte) 0xF9;
        ack[1] = 0;
        ack[2] = 10;
        ack[3] = 1;
        ack[4] = 66;
        ack[5] = (byte) 0xFF;
        ack[6] = (byte) 0x8D;
        ack[7] = ack[8] = 0;
        ack[9] = ack[10] = ack[11] = ack[12] = 8;
        int crc = crc8Cal(0, ack[1] & 0xFF);
        crc = crc8Cal(crc, ack[2] & 0xFF);
        for (int i = 3; i < 13; i++) {
            crc = crc8Cal(crc, ack[i] & 0xFF);
        }
        ack[13] = (byte) (crc & 0xFF);
        ack[14] = (byte) 0xFA;
        return ack;
    }

    /**
     * Copies four address parts from lmuData.getIpString() into bytes 5-8 and the sequence number
     * into bytes 13-14, with LmuConstants.EVENT_REPORT_MESSAGE at byte 11.
     */
    public static byte[] getEventReportAck(LmuData lmuData) {
        byte[] ack = new byte[23];
        // The string must split on ':' into at least four decimal parts, or parseInt or the array
        // index throws. Each part keeps only its low 8 bits, so "10:0:0:1" gives bytes 10, 0, 0,
        // 1, and a part of 300 becomes 44.
        String[] numList = lmuData.getIpString().split(":");
        ack[0] = (byte) 0xF9;
        ack[1] = (byte) 148;
        ack[2] = (byte) 18;
        ack[3] = (byte) 0;
        ack[4] = (byte) 10;
        ack[5] = (byte) (Integer.parseInt(numList[0]) & 255);
        ack[6] = (byte) (Integer.parseInt(numList[1]) & 255);
        ack[7] = (byte) (Integer.parseInt(numList[2]) & 255);
        ack[8] = (byte) (Integer.parseInt(numList[3]) & 255);
        ack[9] = (byte) 80;
        ack[10] = (byte) 20;
        ack[11] = (byte) LmuConstants.EVENT_REPORT_MESSAGE;
        ack[12] = (byte) 1;
        // Writes the low 16 bits of the sequence number, high byte first: 0x1234 gives 0x12 then
        // 0x34, and higher bits are dropped.
        ack[13] = (byte) ((lmuData.getSequenceNumber() >> 8) & 255);
        ack[14] = (byte) (lmuData.getSequenceNumber() & 255);
        ack[15] = (byte) 2;
        ack[16] = (byte) 0;
        ack[17] = (byte) 0;
        ack[18] = (byte) 0;
        ack[19] = (byte) 0;
        ack[20] = (byte) 0;
        int crc = crc8Cal(0, ack[1] & 255);
        crc = crc8Cal(crc, ack[2] & 255);
        for (int i = 3; i < 21; i++) {
            crc = crc8Cal(crc, ack[i] & 255);
        }
        ack[21] = (byte) (crc & 255);
        ack[22] = (byte) 250;
        return ack;
    }

    /**
     * Takes no input and every byte is fixed, so each call returns an identical frame.
     */
    public static byte[] getRecordCountReadParamRequest() {
        byte[] paramRequest = new byte[27];
        paramRequest[0] = (byte) 0xF9;
        paramRequest[1] = (byte) 148;
        paramRequest[2] = 22;
        paramRequest[3] = 0;
        paramRequest[4] = 14;
        paramRequest[5] = (byte) 8;
        paramRequest[6] = (byte) 8;
        paramRequest[7] = (byte) 8;
        paramRequest[8] = (byte) 8;
        paramRequest[9] = (byte) 80;
        paramRequest[10] = (byte) 20;
        paramRequest[11] = (byte) 1;
        paramRequest[12] = (byte) 6;
        paramRequest[13] = (byte) 0;
        paramRequest[14] = (byte) 0;
        paramRequest[15] = (byte) 0;
        paramRequest[16] = (byte) 10;
        paramRequest[17] = (byte) 0;
        paramRequest[18] = (byte) 0;
        paramRequest[19] = (byte) 5;
        paramRequest[20] = (byte) 31;
        paramRequest[21] = (byte) 0;
        paramRequest[22] = (byte) 0;
        paramRequest[23] = (byte) 0;
        paramRequest[24] = (byte) 0;
        int crc = crc8Cal(0, paramRequest[1] & 255);
        crc = crc8Cal(crc, paramRequest[2] & 255);
        for (int i = 3; i < 25; i++) {
            crc = crc8Cal(crc, paramRequest[i] & 255);
        }
        paramRequest[25] = (byte) (crc & 255);
        paramRequest[26] = (byte) 250;
        return paramRequest;
    }

    /**
     * Fills address bytes 5-8 from ipAddress exactly as getEventReportAck does, with the same
     * split and parse rules, and writes driverId into bytes 21-24.
     */
    public static byte[] getDriverIdWriteParamRequest(long driverId, String ipAddress) {
        byte[] request = new byte[31];
        String[] numList = ipAddress.split(":");
        request[0] = (byte) 0xF9;
        request[1] = (byte) 148;
        request[2] = (byte) 26;
        request[3] = (byte) 0;
        request[4] = (byte) 18;
        request[5] = (byte) (Integer.parseInt(numList[0]) & 255);
        request[6] = (byte) (Integer.parseInt(numList[1]) & 255);
        request[7] = (byte) (Integer.parseInt(numList[2]) & 255);
        request[8] = (byte) (Integer.parseInt(numList[3]) & 255);
        request[9] = (byte) 80;
        request[10] = (byte) 20;
        request[11] = (byte) 1;
        request[12] = (byte) 6;
        request[13] = (byte) 0;
        request[14] = (byte) 0;
        request[15] = (byte) 1;
        request[16] = (byte) 10;
        request[17] = (byte) 0;
        request[18] = (byte) 0;
        request[19] = (byte) 5;
        request[20] = (byte) 5;
        // Only the low 32 bits of driverId are sent, most significant first: 0x0102030405 gives 02
        // 03 04 05.
        request[21] = (byte) ((driverId >> 24) & 255);
        request[22] = (byte) ((driverId >> 16) & 255);
        request[23] = (byte) ((driverId >> 8) & 255);
        request[24] = (byte) (driverId & 255);
        request[25] = (byte) 0;
        request[26] = (byte) 0;
        request[27] = (byte) 0;
        request[28] = (byte) 0;
        int crc = crc8Cal(0, request[1] & 255);
        crc = crc8Cal(crc, request[2] & 255);
        for (int i = 3; i < 29; i++) {
            crc = crc8Cal(crc, request[i] & 255);
        }
        request[29] = (byte) (crc & 255);
        request[30] = (byte) 250;
        return request;
    }

    /**
     * Bitwise CRC-8 step that takes data least significant bit first. For each of 8 bits, if the
     * data bit differs from the CRC's low bit, the CRC shifts right and is XORed with 140 (0x8C);
     * otherwise it only shifts. With crcIn in 0-255, the result stays in 0-255. Example:
     * crc8Cal(0, 1) is 94, and crc8Cal(94, 0) is 196.
     */
    private static int crc8Cal(int crcIn, int dataIn) {
        int data = dataIn;
        for (int bit = 0; bit < 8; bit += 1) {
            if (((data ^ crcIn) & 1) == 1) {
                crcIn = (crcIn >> 1) ^ 140;
            } else {
                crcIn >>= 1;
            }
            data >>= 1;
        }
        return crcIn;
    }

    /**
     * Five-byte frame with no payload (byte 2 is 0), so the checksum covers only bytes 1 and 2.
     */
    public static byte[] getUdpServiceAck() {
        byte[] udpServiceResponse = new byte[5];
        udpServiceResponse[0] = (byte) 0xF9;
        udpServiceResponse[1] = (byte) 18;
        udpServiceResponse[2] = (byte) 0;
        int crc = crc8Cal(0, udpServiceResponse[1] & 255);
        crc = crc8Cal(crc, udpServiceResponse[2] & 255);
        udpServiceResponse[3] = (byte) (crc & 255);
        udpServiceResponse[4] = (byte) 250;
        return udpServiceResponse;
    }

    /**
     * Same shape as getUdpServiceAck with byte 1 set to 1. Traced through crc8Cal, it is F9 01 00
     * C4 FA.
     */
    public static byte[] getEchoAck() {
        byte[] echoResponse = new byte[5];
        echoResponse[0] = (byte) 0xF9;
        echoResponse[1] = (byte) 1;
        echoResponse[2] = (byte) 0;
        int crc = crc8Cal(0, echoResponse[1] & 255);
        crc = crc8Cal(crc, echoResponse[2] & 255);
        echoResponse[3] = (byte) (crc & 255);
        echoResponse[4] = (byte) 250;
        return echoResponse;
    }

    public static byte[] getUdpAck(int result) {
        byte[] udpResponse = new byte[7];
        udpResponse[0] = (byte) 0xF9;
        udpResponse[1] = (byte) 18;
        udpResponse[2] = (byte) 2;
        udpResponse[3] = (byte) 0;
        // Only the low byte of result is sent: 258 becomes 2 and -1 becomes 255.
        udpResponse[4] = (byte) (result & 255);
        int crc = crc8Cal(0, udpResponse[1] & 255);
        crc = crc8Cal(crc, udpResponse[2] & 255);
        for (int i = 3; i < 5; i++) {
            crc = crc8Cal(crc, udpResponse[i] & 255);
        }
        udpResponse[5] = (byte) (crc & 255);
        udpResponse[6] = (byte) 250;
        return udpResponse;
    }
}
