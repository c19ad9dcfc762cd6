/*
 * Datagram of five bytes: 1, the port, then three PGN bytes from getDWordByte at indexes 1, 2 and
 * 3; it waits for a VNA_MSG_FA_J1939 ack. It matches EldCommandRemoveFilterJ1939 except for the
 * leading byte (1 instead of 2) and the ack type.
 */
package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldDatagram;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldCommandSetFilterJ1939 extends EldCommandBaseAck {
    private final long mPgn;
    private byte mPort = 0;

    public EldCommandSetFilterJ1939(byte port, long pgn, FutureCallback<Boolean> result) {
        super(MessageType.VNA_MSG_FA_J1939, result);
        mPort = port;
        this.mPgn = pgn;
    }

    public EldCommandSetFilterJ1939(long pgn, FutureCallback<Boolean> result) {
        super(MessageType.VNA_MSG_FA_J1939, result);
        this.mPgn = pgn;
    }

    @Override
    public EldDatagram getDatagram() {
        return new EldDatagram(new byte[]{1, mPort, EldMessageUtils.getDWordByte(mPgn, 1),
                EldMessageUtils.getDWordByte(mPgn, 2), EldMessageUtils.getDWordByte(mPgn, 3)});
    }
}
