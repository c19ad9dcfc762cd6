/*
 * Builds an OBD2 transmit datagram for the given port and addresses and waits for a
 * VNA_MSG_TX_OBD2 ack; the leading byte is the literal 42, not read from the ack type.
 */
package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldDatagram;

import java.util.ArrayList;
import java.util.List;

/**
 * Ack type 42. Layout: 42, port, destination, source, priority, tat, then data. Six header bytes,
 * so 2 data bytes give an 8-byte datagram.
 */
public class EldCommandSendTxObd2 extends EldCommandBaseAck {
    private final byte mPort;
    private final byte mDestination;
    private final byte mSource;
    private final byte mPriority;
    private final byte mTat;
    /**
     * Held by reference, so later changes by the caller appear in the next datagram; null makes
     * getDatagram throw NullPointerException.
     */
    private final byte[] mData;

    public EldCommandSendTxObd2(byte port, byte destination, byte source, byte priority, byte tat, byte[] data, FutureCallback<Boolean> result) {
        super(MessageType.VNA_MSG_TX_OBD2, result);

        mPort = port;
        mDestination = destination;
        mSource = source;
        mPriority = priority;
        mTat = tat;
        mData = data;
    }

    @Override
    public EldDatagram getDatagram() {
        // The boxed list is copied into a new array on each call, so every datagram is
        // independent; a 3-byte payload gives 9 bytes.
        List<Byte> data = new ArrayList<>();

        data.add((byte) 42);
        data.add(mPort);
        data.add(mDestination);
        data.add(mSource);
        data.add(mPriority);
        data.add(mTat);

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
