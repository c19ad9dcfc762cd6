// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: reads the telemetry event out of an EVENT request.
package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.TelemetryEvent;

public class TelemetryEventHandler {
    public final TelemetryEvent mTm;

    public TelemetryEventHandler(BaseRequest request) {
        mTm = new TelemetryEvent(request);
    }
}
