/*
 * Keeps the most recent log lines up to a fixed capacity and drops the oldest first. Every method
 * locks on the instance, and items returns a copy.
 */
package com.syrabex.gorillatracks.services.network;

import java.util.LinkedList;
import java.util.List;

public class LogQueue {
    private int mCapacity;
    private LinkedList<String> mMessages = new LinkedList<>();

    public LogQueue(int capacity) {
        this.mCapacity = capacity;
    }

    public synchronized void add(String logLine) {
        mMessages.add(logLine);

        // With capacity 3, adding a fourth line removes the first one. A capacity of zero keeps
        // nothing.
        if (mMessages.size() > mCapacity) {
            mMessages.remove(0);
        }
    }

    public synchronized List<String> items() {
        return new LinkedList<>(mMessages);
    }

    public synchronized void reset() {
        mMessages.clear();
    }
}
