package com.syrabex.hodinv.eldlib.message;

import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents both received and sent datagram.
 * In order to construct datagram from payload bytes we need to:
 *      a) add datagram level data to original message payload:
 *          two leading bytes holding the length (payload plus checksum)
 *          and a trailing checksum byte
 *      b)  replace control char(0xc0) in message to be sent with 0xdb 0xdc
 *          replace control char(0xdb) in message to be sent with 0xdb 0xdd
 * Constructor for received data processes reverse transformation
 */
public class EldDatagram {
    private List<Byte> mEncodedBytes = new ArrayList<>();
    private byte[] mPayload;
    private boolean mFailed = false;

    /**
     * Decodes one received frame. It unstuffs escapes, checks the checksum, and strips the two
     * length bytes and the checksum byte. The length header is not compared with the actual
     * decoded size.
     */
    public EldDatagram(List<Byte> receivedBytes) {
        mEncodedBytes = receivedBytes;
        List<Byte> decoded = new ArrayList<>(receivedBytes.size());

        // Starts at 1 to skip the leading 0xc0 frame marker. Any byte after 0xdb other than 0xdc
        // decodes as 0xdb. A trailing lone 0xdb is dropped.
        for (int i = 1; i < receivedBytes.size(); i++) {
            Byte cur = receivedBytes.get(i);

            if (cur.equals((byte) 0xdb)) {
                i++;
                if (i < receivedBytes.size()) {
                    byte replacement = 0;
                    if (receivedBytes.get(i).equals((byte) 0xdc)) {
                        replacement = (byte) 0xc0;
                    } else {
                        replacement = (byte) 0xdb;
                    }
                    decoded.add(replacement);
                }
            } else {
                decoded.add(receivedBytes.get(i));
            }
        }
        int size = decoded.size();
        byte[] decodedArray = new byte[size];
        for (int i = 0; i < size; i++) {
            decodedArray[i] = decoded.get(i);
        }
        // Fewer than 3 decoded bytes means a failed datagram with an empty payload.
        if (decodedArray.length < 3) {
            //not even room for the length header and the checksum
            mFailed = true;
            mPayload = new byte[0];
            return;
        }
        // A bad checksum is recorded, not thrown, so callers must check isFailed().
        mFailed = EldMessageUtils.checksum(decodedArray) != decodedArray[decodedArray.length - 1];
        // The payload excludes the 2 header bytes and the checksum. For example, 6 decoded bytes
        // give a 3-byte payload.
        mPayload = new byte[decodedArray.length - 3];
        System.arraycopy(decodedArray, 2, mPayload, 0, mPayload.length);
    }

    public EldDatagram(byte[] payload) {
        mPayload = payload;

        // The frame marker is added before stuffing, so it is the only unescaped 0xc0 in the
        // frame.
        mEncodedBytes.add((byte) 0xc0);

        //compute datagram (length header, payload and checksum)
        byte[] datagram = new byte[payload.length + 2 + 1];
        // The header counts payload plus checksum, so a 3-byte payload gives 0x00 0x04.
        datagram[0] = EldMessageUtils.getMSB(payload.length + 1);//payload + checksum
        datagram[1] = EldMessageUtils.getLSB(payload.length + 1);//payload + checksum
        for (int i = 0; i < payload.length; i++) {
            datagram[i + 2] = payload[i];
        }
        // The checksum slot is still 0 here, and checksum() skips the last byte anyway.
        datagram[payload.length + 2] = EldMessageUtils.checksum(datagram);

        //Byte stuffing. We should replace illegal characters (db or c0 with double characters)
        for (byte b : datagram) {
            if (b == (byte) 0xc0) {//stuff the byte
                mEncodedBytes.add((byte) 0xdb);
                mEncodedBytes.add((byte) 0xdc);
            } else if (b == (byte) 0xdb) {//stuff the byte
                //Two stuffed bytes for one real byte
                mEncodedBytes.add((byte) 0xdb);
                mEncodedBytes.add((byte) 0xdd);
            } else {
                //Just add the byte to encoded
                mEncodedBytes.add(b);
            }
        }
    }

    /**
     * Builds a raw frame with no length header, checksum or stuffing.
     */
    public EldDatagram(byte[] payload, boolean addFrameStart){
        mPayload = payload;

        if(addFrameStart) {
            mEncodedBytes.add((byte) 0xc0);
        }

        for (byte b : payload) {
                mEncodedBytes.add(b);
        }
    }

    /**
     * Method to get real bytes to be sent into an actual channel
     * @return encoded bytes
     */
    public byte[] getBytes(){
        int size = mEncodedBytes.size();
        byte[] data = new byte[size];
        for (int i=0; i<size; i++) {
            data[i] = mEncodedBytes.get(i);
        }

        // Index 3 holds the message type only when neither length byte was stuffed.
        if(size > 3 && (mEncodedBytes.get(3) == (byte)0x6e || mEncodedBytes.get(3) == (byte)0x6f)) {
            StringBuilder StringBuilder = new StringBuilder();

            for (Byte bt : mEncodedBytes) {
                StringBuilder.append(String.format("%02X ", bt));
            }

            ConnectionLog.d("CONNECTION", "Message Type:  " + String.valueOf(mEncodedBytes.get(3)));
            ConnectionLog.d("CONNECTION", "Raw request Data: " + StringBuilder.toString());
        }

        return data;
    }

    public byte[] getMessageBytes(){
        return mPayload;
    }

    public boolean isFailed(){
        return mFailed;
    }
}
