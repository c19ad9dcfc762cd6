/*
 * PGN request for Address1939.Global, passed into the source argument of
 * EldCommandRequestPgnValueJ1939FromSource, which places it in the destination slot.
 */
package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.consts.Address1939;

public class EldCommandRequestPgnValueJ1939Broadcast extends EldCommandRequestPgnValueJ1939FromSource {
    public EldCommandRequestPgnValueJ1939Broadcast(byte port, long pgn, FutureCallback<Boolean> result) {
        super(port, Address1939.Global, pgn, result);
    }
}
