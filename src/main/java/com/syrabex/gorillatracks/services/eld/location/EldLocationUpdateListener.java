/*
 * Callback receiving latitude, longitude and location text from EldLocationUpdateManager.
 */
package com.syrabex.gorillatracks.services.eld.location;

public interface EldLocationUpdateListener {
    void onLocation(double lat, double lng, String location);
}
