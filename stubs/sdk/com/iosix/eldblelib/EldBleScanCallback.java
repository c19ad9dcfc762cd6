// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: the callback that receives the ELDs a scan found.
package com.iosix.eldblelib;

import java.util.ArrayList;

public abstract class EldBleScanCallback {
    public abstract void onScanResult(ArrayList<EldScanObject> scanObjects);
}
