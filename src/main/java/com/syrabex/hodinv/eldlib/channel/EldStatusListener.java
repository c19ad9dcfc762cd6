/*
 * Receives channel status events: whether the device was found, connected, or waiting.
 */
package com.syrabex.hodinv.eldlib.channel;

public interface EldStatusListener {
    void onFound(boolean found);

    void onConnect();

    void onWaiting();
}
