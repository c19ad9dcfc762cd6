/*
 * Sets a J1587 receive filter on the odometer PID, reusing the parent's three-byte filter datagram
 * unchanged.
 */
package com.syrabex.hodinv.eldlib.command.J1587;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.consts.Pid;

public class EldCommandBroadcastDistanceRequestJ1587 extends EldCommandSetFilterJ1587 {

    public EldCommandBroadcastDistanceRequestJ1587(FutureCallback<Boolean> callback) {
        super(Pid.ODOMETER, callback);
    }

}
