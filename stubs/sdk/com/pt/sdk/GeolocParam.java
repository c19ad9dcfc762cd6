// Stand-in for the PT30 ELD SDK (com.pt.sdk), which no registry serves: a position as the tracker reports it ("lat,lon,satellites,speed,heading").
package com.pt.sdk;

public class GeolocParam {
    static final String KEY = "GL";

    public Double latitude = 0.0;
    public Double longitude = 0.0;
    public Integer satCount = 0;
    public Double speed = 0.0;
    public Double heading = 0.0;

    public GeolocParam() {
    }

    public GeolocParam(BaseStatus status) {
        this(status.mKV.get(KEY));
    }

    GeolocParam(String text) {
        if (text == null) {
            return;
        }
        String[] parts = text.split(",");
        latitude = Double.valueOf(parts[0]);
        longitude = Double.valueOf(parts[1]);
        satCount = Integer.valueOf(parts[2]);
        speed = Double.valueOf(parts[3]);
        heading = Double.valueOf(parts[4]);
    }

    @Override
    public String toString() {
        return latitude + "," + longitude + "," + satCount + "," + speed + "," + heading;
    }
}
