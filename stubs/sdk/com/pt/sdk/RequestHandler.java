// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: the app's handler of requests the tracker sends.
package com.pt.sdk;

import android.content.Context;

public interface RequestHandler {
    void onRecv(Context context, BaseRequest request);
}
