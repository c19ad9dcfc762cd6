// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: the app's acknowledgement of a telemetry event.
package com.pt.sdk.status;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.BaseStatus;

public class AckEvent extends BaseStatus {
    public AckEvent(int result, String seq, String date) {
        put("RESULT", String.valueOf(result));
        put(BaseRequest.Key.SEQ.name(), seq);
        put(BaseRequest.Key.DATE.name(), date);
    }
}
