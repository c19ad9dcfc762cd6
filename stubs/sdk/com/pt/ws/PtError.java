// Stand-in for the PT30 SDK's web-service package (com.pt.ws; no registry serves the SDK): the result of a web-service call; the no-argument form means no error.
package com.pt.ws;

public class PtError {
    public final int mStatus;
    public final String mCode;
    public final String mMessage;

    public PtError() {
        this(0, null, null);
    }

    public PtError(int status, String code, String message) {
        mStatus = status;
        mCode = code;
        mMessage = message;
    }
}
