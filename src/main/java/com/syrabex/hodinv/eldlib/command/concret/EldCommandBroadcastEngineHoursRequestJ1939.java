/*
 * Requests the J1939 engine-hours PGN from an address. Unlike the other commands here, it lets the
 * caller decide whether the command repeats.
 */
package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommandRequestPgnValueJ1939Broadcast;
import com.syrabex.hodinv.eldlib.consts.Pgn;

public class EldCommandBroadcastEngineHoursRequestJ1939 extends EldCommandRequestPgnValueJ1939Broadcast {

    /**
     * Fixed at construction and returned unchanged by isRepeating.
     */
    private final boolean mRepeating;

    public EldCommandBroadcastEngineHoursRequestJ1939(byte address, FutureCallback<Boolean> callback, boolean repeating) {
        super(address, Pgn.EngineHours, callback);
        mRepeating = repeating;
    }

    @Override
    public boolean isRepeating() {
        return mRepeating;
    }
}
