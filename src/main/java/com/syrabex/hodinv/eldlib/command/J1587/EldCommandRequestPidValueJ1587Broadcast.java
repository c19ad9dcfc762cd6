/*
 * Sends a J1587 request-parameter message whose single data byte is getLSB of the requested pid.
 * The MID and priority are the EldCommandSendTxJ1587 defaults.
 */
package com.syrabex.hodinv.eldlib.command.J1587;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.consts.Pid;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldCommandRequestPidValueJ1587Broadcast extends EldCommandSendTxJ1587
{
    public EldCommandRequestPidValueJ1587Broadcast(int pid, FutureCallback<Boolean> callback)
    {
        super(Pid.RequestParameter, new byte[]{EldMessageUtils.getLSB(pid)}, callback);
    }
}
