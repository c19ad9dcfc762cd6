/*
 * Sends a J1587 RequestPidFromSource message carrying two data bytes, the source first and then
 * the pid. Each is cut to one byte by getLSB, and the default MID and priority are used.
 */
package com.syrabex.hodinv.eldlib.command.J1587;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.consts.Pid;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldCommandRequestPidValueJ1587FromSource extends EldCommandSendTxJ1587
{
    public EldCommandRequestPidValueJ1587FromSource(int pid, int source, FutureCallback<Boolean> callback)
    {
        super(Pid.RequestPidFromSource, new byte[]{EldMessageUtils.getLSB(source), EldMessageUtils.getLSB(pid)}, callback);
    }
}
