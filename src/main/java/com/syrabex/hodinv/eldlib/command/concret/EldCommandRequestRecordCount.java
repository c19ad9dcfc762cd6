/*
 * Asks for the record total under VNA_MSG_REC_TOTAL with no callback. It is sent once.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.command.EldCommandBaseAck;
import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldDatagram;

public class EldCommandRequestRecordCount extends EldCommandBaseAck {

    public EldCommandRequestRecordCount() {
        super(MessageType.VNA_MSG_REC_TOTAL, null);
    }

    @Override
    public boolean isRepeating() {
        return false;
    }

    @Override
    public EldDatagram getDatagram() {
        byte[] data = new byte[2];
        // The bytes are 0xFF then 0x50. The batch request starts with 0xFF 0x51, so the second
        // byte distinguishes the two record commands.
        data[0] = (byte) 0xFF;
        data[1] = (byte) 0x50;
        return new EldDatagram(data);
    }
}
