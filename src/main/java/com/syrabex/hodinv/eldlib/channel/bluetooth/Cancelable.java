/*
 * Lets the channel ask a running worker to stop at its next check of a flag.
 */
package com.syrabex.hodinv.eldlib.channel.bluetooth;

public interface Cancelable {
    void cancel();
}
