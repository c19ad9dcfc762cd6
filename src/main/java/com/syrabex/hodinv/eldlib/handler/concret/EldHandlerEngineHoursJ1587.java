/*
 * Handles J1587 receipts the way the J1939 engine-hours handler handles its PGN: the parameter
 * whose id equals Pid.ENGINE_HOURS becomes a value in hours for the callback.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.consts.Pid;
import com.syrabex.hodinv.eldlib.consts.Resolution;
import com.syrabex.hodinv.eldlib.handler.EldHandlerReceiptJ1587;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldHandlerEngineHoursJ1587 extends EldHandlerReceiptJ1587 {

    public interface Callback {
        void onEngineHours(double engineHours);
    }

    public EldHandlerEngineHoursJ1587(final Callback callback) {

        super(new EldHandlerReceiptJ1587.Callback() {
            @Override
            public void onReceiptJ1587(byte param1, int param2, byte[] param3) {
                if (callback != null) {
                    // Any other id, a payload that is null or under four bytes, or a null callback
                    // results in no call.
                    if (param2 == Pid.ENGINE_HOURS && param3 != null && param3.length >= 4) {
                        double engineHours = EldMessageUtils.bytesToDWord(param3[3], param3[2], param3[1], param3[0]);
                        // Multiplying by 1.0 leaves the value unchanged; only the
                        // EngineHoursPerBit factor scales the raw count.
                        engineHours = engineHours * 1.0 * Resolution.EngineHoursPerBit;
                        callback.onEngineHours(engineHours);
                    }
                }
            }
        });
    }
}
