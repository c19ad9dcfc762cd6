/*
 * Callback that receives a Location through onLastLocation.
 */
package com.syrabex.gorillatracks.services.position;

import android.location.Location;

public interface LocationCallBack {
    void onLastLocation(Location location);
}
