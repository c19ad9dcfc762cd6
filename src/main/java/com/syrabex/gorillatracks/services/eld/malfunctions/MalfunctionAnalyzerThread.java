/*
 * Worker loop that takes MalfunctionConditionEvents from a shared queue and hands each to
 * MalfunctionsAnalyzer.processEvent, one at a time on this thread. The one-second poll timeout
 * lets the loop recheck mRunning regularly. interrupt clears the flag before interrupting, so an
 * InterruptedException from a waiting poll is caught and the loop then ends.
 */
package com.syrabex.gorillatracks.services.eld.malfunctions;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MalfunctionAnalyzerThread extends Thread {
    private LinkedBlockingQueue<MalfunctionConditionEvent> mEventsQueue;
    private MalfunctionsAnalyzer mMalfunctionsAnalyzer;

    private volatile boolean mRunning = true;

    public MalfunctionAnalyzerThread(LinkedBlockingQueue<MalfunctionConditionEvent> eventsQueue, MalfunctionsAnalyzer malfunctionAnalyzer) {
        this.mEventsQueue = eventsQueue;
        this.mMalfunctionsAnalyzer = malfunctionAnalyzer;
    }

    @Override
    public void run() {
        while (mRunning) {
            try {
                MalfunctionConditionEvent event = mEventsQueue.poll(1, TimeUnit.SECONDS);
                if (event != null) {
                    mMalfunctionsAnalyzer.processEvent(event);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void interrupt() {
        mRunning = false;
        super.interrupt();
    }
}
