/*
 * Keeps one lazily created process-wide instance holding at most one listener, and forwards each
 * valueUpdated call to it.
 */
package com.syrabex.gorillatracks.services.broadcast;

public class LastSyncValueChangeManager {

    private static LastSyncValueChangeManager mManager;
    private LastSyncValueChangeListener mListener;

    public static LastSyncValueChangeManager getInstance() {
        if (mManager==null) mManager = new LastSyncValueChangeManager();
        return mManager;
    }

    public void register(LastSyncValueChangeListener listener) {
        // Replaces any listener registered earlier; only the latest one is notified.
        mListener = listener;
    }

    public void unregister() {
        mListener = null;
    }

    public void valueUpdated() {
        // Reading the field once means the null check and the call use the same listener, even if
        // unregister runs in between.
        LastSyncValueChangeListener listener = mListener;
        if (listener!=null) listener.valueUpdated();
    }
}
