/*
 * Clears a J1587 receive filter for one PID under the VNA_MSG_FD_J1587 message type, with the
 * callback passed to the base class.
 */
package com.syrabex.hodinv.eldlib.command.J1587;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommandBaseAck;
import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldDatagram;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldCommandRemoveFilterJ1587 extends EldCommandBaseAck
{
    private int mPid;

    public EldCommandRemoveFilterJ1587(int mPid, FutureCallback<Boolean> callback) {
        super(MessageType.VNA_MSG_FD_J1587, callback);
        this.mPid = mPid;
    }

    @Override
    public EldDatagram getDatagram()
    {
        // Opcode 0x04 is followed by the getMSB and getLSB results for the PID.
        // EldCommandSetFilterJ1587 uses the same layout with opcode 0x03.
        return new EldDatagram(new byte[]{0x04, EldMessageUtils.getMSB(mPid), EldMessageUtils.getLSB(mPid)});
    }
}
