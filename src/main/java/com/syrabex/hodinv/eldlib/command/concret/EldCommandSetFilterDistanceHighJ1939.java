/*
 * Sets a J1939 receive filter on the high-resolution vehicle distance PGN for the given address.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommandSetFilterJ1939;
import com.syrabex.hodinv.eldlib.consts.Pgn;

public class EldCommandSetFilterDistanceHighJ1939 extends EldCommandSetFilterJ1939 {

    public EldCommandSetFilterDistanceHighJ1939(byte address, FutureCallback<Boolean> callback) {
        super(address, Pgn.HighResolutionVehicleDistance, callback);
    }
}
