package com.syrabex.gorillatrack.model.json;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

/**
 * One state or province as read by Gson from the raw state_borders resource:
 * [{"code":"TX","borders":[[[latitude,longitude],...],...]},...]. Each border is a closed
 * outline; a location is inside the state when it lies inside any of them.
 */
public class StateInfo {

    @SerializedName("code")
    private String mCode;

    @SerializedName("borders")
    private double[][][] mBorders;

    // bounding box of all borders, set by init
    private transient double mMinLat;
    private transient double mMaxLat;
    private transient double mMinLng;
    private transient double mMaxLng;

    public String getCode() {
        return mCode;
    }

    /**
     * Computes the bounding box; must run before isInside.
     */
    public void init() {
        mMinLat = Double.MAX_VALUE;
        mMinLng = Double.MAX_VALUE;
        mMaxLat = -Double.MAX_VALUE;
        mMaxLng = -Double.MAX_VALUE;
        if (mBorders == null) {
            return;
        }
        for (double[][] border : mBorders) {
            for (double[] point : border) {
                mMinLat = Math.min(mMinLat, point[0]);
                mMaxLat = Math.max(mMaxLat, point[0]);
                mMinLng = Math.min(mMinLng, point[1]);
                mMaxLng = Math.max(mMaxLng, point[1]);
            }
        }
    }

    /**
     * Even-odd ray casting against each border, after a bounding-box check.
     */
    public boolean isInside(Location location) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        if (mBorders == null || lat < mMinLat || lat > mMaxLat || lng < mMinLng || lng > mMaxLng) {
            return false;
        }
        for (double[][] border : mBorders) {
            boolean inside = false;
            for (int i = 0, j = border.length - 1; i < border.length; j = i++) {
                if ((border[i][0] > lat) != (border[j][0] > lat)
                        && lng < (border[j][1] - border[i][1]) * (lat - border[i][0])
                        / (border[j][0] - border[i][0]) + border[i][1]) {
                    inside = !inside;
                }
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }
}
