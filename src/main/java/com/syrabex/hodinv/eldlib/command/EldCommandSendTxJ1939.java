/*
 * Builds a J1939 transmit datagram and waits for a VNA_MSG_TX_J1939 ack: eight header bytes (5,
 * port, three PGN bytes, destination, source, priority) followed by the payload.
 */
package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldDatagram;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

import java.util.ArrayList;
import java.util.List;

public class EldCommandSendTxJ1939 extends EldCommandBaseAck {
    private final byte mPort;
    private final long mPgn;
    private final byte mDestination;
    private final byte mSource;
    private final byte mPriority;
    /**
     * Kept as the caller's array, so changes to it after construction appear in the next datagram;
     * a null array makes getDatagram throw NullPointerException.
     */
    private final byte[] mData;

    public EldCommandSendTxJ1939(byte port, long pgn, byte destination, byte source, byte priority, byte[] data, FutureCallback<Boolean> result) {
        super(MessageType.VNA_MSG_TX_J1939, result);

        mPort = port;
        mPgn = pgn;
        mDestination = destination;
        mSource = source;
        mPriority = priority;
        mData = data;
    }

    @Override
    public EldDatagram getDatagram() {
        // Builds a fresh array on every call; with a three-byte payload the result is 8 + 3 = 11
        // bytes.
        List<Byte> data = new ArrayList<>();
        data.add((byte) 5);
        data.add(mPort);
        data.add(EldMessageUtils.getDWordByte(mPgn, 3));
        data.add(EldMessageUtils.getDWordByte(mPgn, 2));
        data.add(EldMessageUtils.getDWordByte(mPgn, 1));
        data.add(mDestination);
        data.add(mSource);
        data.add(mPriority);

        for (byte d : mData) {
            data.add(d);
        }

        byte[] result = new byte[data.size()];

        for (int i = 0; i < result.length; i++) {
            result[i] = data.get(i);
        }

        return new EldDatagram(result);
    }
}
