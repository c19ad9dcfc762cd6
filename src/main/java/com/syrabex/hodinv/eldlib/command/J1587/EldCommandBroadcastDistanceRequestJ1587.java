package com.syrabex.hodinv.eldlib.command.J1587;

import com.syrabex.hodinv.eldlib.FutureCallback;

/**
 * Sets a J1587 filter on PID 245 through the 0x03 command.
 */
public class EldCommandBroadcastDistanceRequestJ1587 extends EldCommandSetFilterJ1587 {

    public EldCommandBroadcastDistanceRequestJ1587(FutureCallback<Boolean> callback) {
        super(245, callback);
    }

}
