/*
 * Sets a J1587 receive filter on the speed PID, reusing the parent's three-byte filter datagram
 * unchanged.
 */
package com.syrabex.hodinv.eldlib.command.J1587;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.consts.Pid;

public class EldCommandBroadcastSpeedRequestJ1587 extends EldCommandSetFilterJ1587 {

    public EldCommandBroadcastSpeedRequestJ1587(FutureCallback<Boolean> callback) {
        super(Pid.SPEED, callback);
    }
}
