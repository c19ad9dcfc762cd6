/*
 * Holds a fallback coordinate and a latitude/longitude box; isValid accepts a point only when it
 * lies inside the box, edges included.
 */
package com.syrabex.gorillatracks.services.position;

import com.google.android.gms.maps.model.LatLng;

public class CoordinateValidator {
    private static final double DEFAULT_LAT = 50.503004;
    private static final double DEFAULT_LNG = -106.53543;
    public static final double DUMMY_LAT = 0;
    public static final double DUMMY_LNG = 0;

    private static final double SOUTHERN_LAT = 18.71;
    private static final double NORTHERN_LAT = 71.5232;
    private static final double EASTERN_LNG = -66.8628;
    private static final double WESTERN_LNG = -169.9146;

    public static LatLng getDefaultLatLng() {
        return new LatLng(DEFAULT_LAT, DEFAULT_LNG);
    }

    public static boolean isValid(double lat, double lng) {
        // For example, lat 45 and lng -100 pass, while the dummy point 0,0 fails because 0 exceeds
        // EASTERN_LNG.
        return !(lat > NORTHERN_LAT || lat < SOUTHERN_LAT || lng > EASTERN_LNG || lng < WESTERN_LNG);
    }
}
