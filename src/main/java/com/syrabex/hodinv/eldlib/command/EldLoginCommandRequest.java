package com.syrabex.hodinv.eldlib.command;

import com.syrabex.hodinv.eldlib.message.EldDatagram;

/**
 * Fixed six-byte request with type 85 and no callback. isRepeating keeps the base default of true.
 */
public class EldLoginCommandRequest extends EldCommandBaseAck {
    public EldLoginCommandRequest() {
        super((byte) 85, null);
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
