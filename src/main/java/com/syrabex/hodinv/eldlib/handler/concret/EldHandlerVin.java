/*
 * Forwards J1587 transmission receipts whose parameter id equals Pid.VIN to the callback as raw
 * bytes, and ignores all others.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.consts.Pid;
import com.syrabex.hodinv.eldlib.handler.EldHandlerReceiptTxJ1587;

public class EldHandlerVin extends EldHandlerReceiptTxJ1587 {

    public interface Callback {
        void onVIN(byte[] vin, byte sourceAddress);
    }

    public EldHandlerVin(final Callback callback) {

        super(new EldHandlerReceiptTxJ1587.Callback() {
            @Override
            public void onReceiptTxJ1587(byte param1, int param2, byte[] param3) {
                if (callback != null) {
                    if (param2 == Pid.VIN) {
                        // Note the argument order: the payload goes first, and param1 goes second
                        // as the source address.
                        callback.onVIN(param3, param1);
                    }
                }
            }

        });
    }
}
