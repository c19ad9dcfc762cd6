package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommandRequestPgnValueJ1939Broadcast;

public class EldCommandBroadcastVINRequestJ1939 extends EldCommandRequestPgnValueJ1939Broadcast
{
    public EldCommandBroadcastVINRequestJ1939(byte address, FutureCallback<Boolean> callback) {
        // 0xFEECl is 0xFEEC with a lowercase long suffix, not a digit.
        super(address, (long) 0xFEECl, callback);
    }
}
