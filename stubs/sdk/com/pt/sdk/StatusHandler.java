// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: the handler of the tracker's answer to a request; onError on timeout.
package com.pt.sdk;

import android.content.Context;

public interface StatusHandler {
    void onRecv(Context context, BaseStatus status);

    void onError(Context context);
}
