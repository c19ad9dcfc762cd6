package com.syrabex.hodinv.eldlib.command.concret;

import com.syrabex.hodinv.eldlib.FutureCallback;
import com.syrabex.hodinv.eldlib.command.EldCommandSetFilterJ1939;

public class EldCommandSetFilterVINJ1939 extends EldCommandSetFilterJ1939
{
    public EldCommandSetFilterVINJ1939(byte address, FutureCallback<Boolean> callback) {
        // Same PGN 0xFEEC as the VIN broadcast request; trailing l means long.
        super(address, (long) 0xFEECl, callback);
    }
}
