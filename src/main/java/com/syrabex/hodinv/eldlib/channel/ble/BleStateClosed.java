/*
 * An idle state with no behaviour beyond the base class, held before open() and after close().
 */
package com.syrabex.hodinv.eldlib.channel.ble;

public class BleStateClosed extends BleChannelState {
    public BleStateClosed(BleStepsHandler handler) {
        super(handler);
    }
}
