/*
 * Sends a J1587 transmit message under VNA_MSG_TX_J1587, built from a MID, a PID, a priority and
 * caller data. The three constructors differ only in which of the MID and priority they override.
 * getDatagram packs these values into a five-byte header followed by the data bytes.
 */
package com.syrabex.hodinv.eldlib.command.J1587;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommandBaseAck;
import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldDatagram;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

import java.util.ArrayList;
import java.util.List;

public class EldCommandSendTxJ1587 extends EldCommandBaseAck
{
    /**
     * Used as the MID only by the pid-and-data constructor; the other two constructors overwrite
     * it.
     */
    private byte mMid = (byte)0x91;
    private int mPid;
    /**
     * Priority 3 is kept by both constructors that take no priority argument.
     */
    private byte mPriority = 0x03;
    private byte[] mData;

    public EldCommandSendTxJ1587(byte mid, int pid, byte priority, byte[] data, FutureCallback<Boolean> callback)
    {
        super(MessageType.VNA_MSG_TX_J1587, callback);
        mMid = mid;
        mPid = pid;
        mPriority = priority;
        mData = data;
    }

    public EldCommandSendTxJ1587(byte mid, int pid, byte[] data, FutureCallback<Boolean> callback)
    {
        super(MessageType.VNA_MSG_TX_J1587, callback);
        mMid = mid;
        mPid = pid;
        mData = data;
    }

    public EldCommandSendTxJ1587(int pid, byte[] data, FutureCallback<Boolean> callback)
    {
        super(MessageType.VNA_MSG_TX_J1587, callback);
        mPid = pid;
        mData = data;
    }

    @Override
    public EldDatagram getDatagram()
    {
        // The header is 0x08, the MID, getMSB and getLSB of the PID, and then the priority. For
        // example, one data byte yields a six-byte datagram.
        List<Byte> bytes = new ArrayList<>();
        bytes.add((byte) 0x08);
        bytes.add(mMid);
        bytes.add(EldMessageUtils.getMSB(mPid));
        bytes.add(EldMessageUtils.getLSB(mPid));
        bytes.add(mPriority);

        // A null mData throws a NullPointerException here. An empty array yields just the five
        // header bytes.
        for (byte b : mData)
        {
            bytes.add(b);
        }

        byte[] out = new byte[bytes.size()];

        for (int i = 0; i < out.length; i++)
        {
            out[i] = bytes.get(i);
        }

        return new EldDatagram(out);
    }
}
