/*
 * Asks for the VIN over J1587 by sending a request-parameter broadcast whose one data byte comes
 * from the VIN PID.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.J1587.EldCommandRequestPidValueJ1587Broadcast;
import com.syrabex.hodinv.eldlib.consts.Pid;

public class EldCommandBroadcastVINRequestJ1587 extends EldCommandRequestPidValueJ1587Broadcast
{
    public EldCommandBroadcastVINRequestJ1587(FutureCallback<Boolean> callback) {
        super(Pid.VIN, callback);
    }
}
