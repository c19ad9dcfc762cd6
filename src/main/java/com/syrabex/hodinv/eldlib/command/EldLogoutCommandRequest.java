/*
 * Fixed six-byte logout datagram, 86 then five zeros, waiting for a VNA_MSG_LOGOUT ack with no
 * callback; isRepeating returns false, the only override here that does.
 */
package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.consts.MessageType;
import com.syrabex.hodinv.eldlib.message.EldDatagram;

public class EldLogoutCommandRequest extends EldCommandBaseAck {
    public EldLogoutCommandRequest() {
        super(MessageType.VNA_MSG_LOGOUT, null);
    }

    @Override
    public EldDatagram getDatagram() {
        return new EldDatagram(new byte[]{86, 0, 0, 0, 0, 0});
    }

    @Override
    public boolean isRepeating() {
        return false;
    }
}
