/*
 * Reduces the J1587 RPM parameter to an engine-running flag for the callback.
 */
package com.syrabex.hodinv.eldlib.handler.concret;

import com.syrabex.hodinv.eldlib.consts.Pid;
import com.syrabex.hodinv.eldlib.handler.EldHandlerReceiptJ1587;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldHandlerRPMJ1587 extends EldHandlerReceiptJ1587 {

    public interface Callback {
        void onEngine(boolean engine);
    }

    public EldHandlerRPMJ1587(final Callback mCallback) {

        super(new EldHandlerReceiptJ1587.Callback() {
            @Override
            public void onReceiptJ1587(byte param01, int param02, byte[] param03) {
                if (mCallback != null) {
                    if (param02 == Pid.RPM) {
                        // The value byteArrayToInt returns for the payload decides the flag: above
                        // zero gives true, zero or below gives false. Any other parameter id, or a
                        // null callback, results in no call.
                        long rpmValue = EldMessageUtils.byteArrayToInt(param03);
                        mCallback.onEngine(rpmValue > 0 ? Boolean.TRUE : Boolean.FALSE);
                    }
                }
            }
        });
    }
}
