// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: an error reported by the tracker.
package com.pt.sdk;

public class TSError {
    public final int mCode;
    public final String mCause;

    public TSError(int code, String cause) {
        mCode = code;
        mCause = cause;
    }
}
