/*
 * Sets a J1939 receive filter on the VIN PGN for the given address, with the callback passed
 * through.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommandSetFilterJ1939;
import com.syrabex.hodinv.eldlib.consts.Pgn;

public class EldCommandSetFilterVINJ1939 extends EldCommandSetFilterJ1939
{
    public EldCommandSetFilterVINJ1939(byte address, FutureCallback<Boolean> callback) {
        super(address, Pgn.VIN, callback);
    }
}
