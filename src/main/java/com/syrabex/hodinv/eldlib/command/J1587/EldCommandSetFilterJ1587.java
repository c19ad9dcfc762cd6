/*
 * Sets a J1587 receive filter for one PID under VNA_MSG_FA_J1587. It is the parent of the
 * fixed-PID broadcast and VIN filter commands.
 */
package com.syrabex.hodinv.eldlib.command.J1587;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommandBaseAck;
import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldDatagram;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldCommandSetFilterJ1587 extends EldCommandBaseAck {
    private int mPid;

    public EldCommandSetFilterJ1587(int pid, FutureCallback<Boolean> callback) {
        super(MessageType.VNA_MSG_FA_J1587, callback);
        mPid = pid;
    }

    @Override
    public EldDatagram getDatagram() {
        // Opcode 0x03 is followed by the getMSB and getLSB results for the PID. The same layout
        // appears in EldCommandRemoveFilterJ1587 with opcode 0x04.
        return new EldDatagram(new byte[]{0x03, EldMessageUtils.getMSB(mPid), EldMessageUtils.getLSB(mPid)});
    }

    /**
     * Exposes the filtered PID so callers can tell which filter a command set.
     */
    public int getmPid() {
        return mPid;
    }
}
