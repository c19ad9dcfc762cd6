/*
 * Sets a J1587 receive filter on the VIN PID, reusing the parent's three-byte filter datagram.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.J1587.EldCommandSetFilterJ1587;
import com.syrabex.hodinv.eldlib.consts.Pid;

public class EldCommandSetFilterVINJ1587 extends EldCommandSetFilterJ1587
{
    public EldCommandSetFilterVINJ1587(FutureCallback<Boolean> callback)
    {
        super(Pid.VIN, callback);
    }
}
