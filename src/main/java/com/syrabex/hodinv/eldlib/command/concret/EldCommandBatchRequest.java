/*
 * Requests a batch of records under VNA_MSG_REC_BATCH with a fixed three-byte datagram and no
 * callback. isRepeating returns true, so the command is flagged to repeat.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.command.EldCommandBaseAck;
import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldDatagram;

public class EldCommandBatchRequest extends EldCommandBaseAck {
    public EldCommandBatchRequest() {
        super(MessageType.VNA_MSG_REC_BATCH, null);
    }

    @Override
    public EldDatagram getDatagram() {
        return new EldDatagram(new byte[]{(byte) 0xFF, 0x51, 0x08});
    }

    @Override
    public boolean isRepeating() {
        return true;
    }
}
