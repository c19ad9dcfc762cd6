/*
 * Callback run by EldAppWaitThread when its wait ends without cancellation.
 */
package com.syrabex.hodinv.eldlib.BTGatt;

public interface WaitCompleteListener {
    public void onWaitComplete();
}
