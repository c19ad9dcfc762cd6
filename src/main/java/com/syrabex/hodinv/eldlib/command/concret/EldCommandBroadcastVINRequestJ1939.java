/*
 * Asks for the VIN over J1939 by passing the VIN PGN, the target address and the callback to the
 * broadcast request parent.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommandRequestPgnValueJ1939Broadcast;
import com.syrabex.hodinv.eldlib.consts.Pgn;

public class EldCommandBroadcastVINRequestJ1939 extends EldCommandRequestPgnValueJ1939Broadcast
{
    public EldCommandBroadcastVINRequestJ1939(byte address, FutureCallback<Boolean> callback) {
        super(address, Pgn.VIN, callback);
    }
}
