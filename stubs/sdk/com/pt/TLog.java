// Stand-in for the PT30 ELD SDK's log helper com.pt.TLog (no registry serves the SDK): writes to logcat.
package com.pt;

import android.util.Log;

public class TLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
