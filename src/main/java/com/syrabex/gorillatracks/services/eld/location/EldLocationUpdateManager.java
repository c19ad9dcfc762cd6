/*
 * Lazily created single instance that forwards location updates to at most one listener. register
 * replaces any previous listener; unRegister clears it only when given that same instance, so a
 * stale listener cannot remove a newer one.
 */
package com.syrabex.gorillatracks.services.eld.location;

public class EldLocationUpdateManager {

    private EldLocationUpdateListener mListener;

    private static EldLocationUpdateManager mInstance;

    public static EldLocationUpdateManager getInstance() {
        if(mInstance == null) {
            mInstance = new EldLocationUpdateManager();
        }
        return mInstance;
    }

    public void onLocation(double lat, double lng, String location) {
        if(mListener != null) {
            mListener.onLocation(lat, lng, location);
        }
    }

    public void register(EldLocationUpdateListener listener) {
        mListener = listener;
    }

    public void unRegister(EldLocationUpdateListener listener) {
        if(mListener == listener) {
            mListener = null;
        }
    }
}
