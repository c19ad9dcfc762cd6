/*
 * Sends a single 0x52 byte with no callback. It extends EldCommand directly, not the ack base
 * class, and needs no acknowledgement and no repetition.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.command.EldCommand;
import com.syrabex.hodinv.eldlib.message.EldDatagram;

public class EldCommandRecordDiscard extends EldCommand {

    public EldCommandRecordDiscard() {
        super(null);
    }

    @Override
    public boolean needAck() {
        return false;
    }

    @Override
    public boolean isRepeating() {
        return false;
    }

    @Override
    public EldDatagram getDatagram() {
        byte[] data = new byte[1];
        data[0] = (byte) 0x52;
        return new EldDatagram(data);
    }
}
