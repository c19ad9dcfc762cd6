/*
 * Turns J1587 odometer receipts into a distance and ignores every other pid.
 */
package com.syrabex.hodinv.eldlib.handler;

import com.syrabex.hodinv.eldlib.consts.Pid;
import com.syrabex.hodinv.eldlib.message.EldMessageUtils;

public class EldHandlerDistanceJ1587 extends EldHandlerReceiptJ1587 {

    public EldHandlerDistanceJ1587(final Callback callback) {
        super(new EldHandlerReceiptJ1587.Callback() {
            public void onReceiptJ1587(byte mid, int pid, byte[] data) {
                if (callback != null) {
                    if (pid == Pid.ODOMETER) {
                        // Needs at least four data bytes, which are passed in reverse order,
                        // data[3] first.
                        long value = EldMessageUtils.bytesToDWord(data[3], data[2], data[1], data[0]);
                        // The raw count is scaled by 0.1, so a raw 1234 yields 123.4.
                        double distance = value * 0.1;
                        callback.onDistance(distance, mid);
                    }
                }
            }
        });
    }

    public interface Callback {
        void onDistance(double distance, byte mid);
    }
}
