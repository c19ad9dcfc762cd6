/*
 * Turns J1587 speed receipts into a velocity callback and ignores other pids.
 */
package com.syrabex.hodinv.eldlib.handler;

import com.syrabex.hodinv.eldlib.consts.Pid;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldHandlerVelocityJ1587 extends EldHandlerReceiptJ1587 {

    public EldHandlerVelocityJ1587(final Callback callback) {
        super(new EldHandlerReceiptJ1587.Callback() {
            public void onReceiptJ1587(byte mid, int pid, byte[] data) {
                if (callback != null) {
                    // Pid.SPEED is 0x54, which is 84 in decimal.
                    if (pid == Pid.SPEED) {
                        // The whole data array is converted, not a fixed slice of it.
                        long value = EldMessageUtils.byteArrayToInt(data);
                        // The raw integer becomes a double without scaling, so a raw 100 gives
                        // 100.0.
                        double velocity = Long.valueOf(value).doubleValue();
                        callback.onVelocity(velocity);
                    }
                }
            }
        });
    }

    public interface Callback {
        void onVelocity(double velocity);
    }


}
