/*
 * Fixed six-byte login datagram starting with 85 that waits for a VNA_MSG_LOGIN ack and has no
 * callback. Its isRepeating override returns true, the same as the EldCommand default.
 */
package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldDatagram;

public class EldLoginCommandRequest extends EldCommandBaseAck {
    public EldLoginCommandRequest() {
        super(MessageType.VNA_MSG_LOGIN, null);
    }

    @Override
    public EldDatagram getDatagram() {
        return new EldDatagram(new byte[]{85,
                1,
                2,
                3,
                4,
                0});
    }

    @Override
    public boolean isRepeating() {
        return true;
    }
}
