package com.syrabex.hodinv.eldlib.channel.bluetooth;

import com.syrabex.hodinv.eldlib.channel.EldStatusListener;

/**
 * Interface to communicate with threads in bluetooth communication
 */
public interface ThreadHolder extends EldStatusListener {
    /**
     * Start thread for processing stuff
     */
    void startThread(Thread thread);

    /**
     * Take received bytes and process them
     */
    void onGetBytes(byte[] result);

    /**
     * Get command from queue for sending
     */
    byte[] getMessagesForSending();

    /**
     * Called with each message just before it is written to the socket, in send order.
     */
    void logSending(byte[] data);

}
