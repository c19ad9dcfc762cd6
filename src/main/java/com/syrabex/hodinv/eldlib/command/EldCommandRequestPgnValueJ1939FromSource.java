/*
 * Sends a J1939 PGN request (Pgn.PgnRequest, priority 6) whose three data bytes are the requested
 * PGN in getDWordByte order 3, 2, 1, giving an 11-byte datagram.
 */
package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.consts.Address1939;
import com.syrabex.hodinv.eldlib.consts.Pgn;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldCommandRequestPgnValueJ1939FromSource extends EldCommandSendTxJ1939 {
    public EldCommandRequestPgnValueJ1939FromSource(byte port, byte source, long pgn, FutureCallback<Boolean> result) {
        // The source argument fills the destination slot of EldCommandSendTxJ1939, and
        // Address1939.This fills the source slot.
        super(port, Pgn.PgnRequest, source, Address1939.This, (byte) 0x06, new byte[]{EldMessageUtils.getDWordByte(pgn, 3),
                EldMessageUtils.getDWordByte(pgn, 2), EldMessageUtils.getDWordByte(pgn, 1)}, result);
    }
}
