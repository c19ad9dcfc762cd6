// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: a cached periodic sample (time in Unix seconds).
package com.iosix.eldblelib;

public class EldCachedPeriodicRecord extends EldCachedDataRecord {
    private final long mUnixTime;
    private final double mLatitude;
    private final double mLongitude;
    private final double mOdometer;
    private final double mRpm;
    private final double mEngineHours;
    private final double mSpeed;

    public EldCachedPeriodicRecord(int seqNum, long unixTime, double latitude, double longitude,
                                   double odometer, double rpm, double engineHours, double speed) {
        super(seqNum, "Periodic", unixTime + "," + latitude + "," + longitude + "," + odometer
                + "," + rpm + "," + engineHours + "," + speed);
        mUnixTime = unixTime;
        mLatitude = latitude;
        mLongitude = longitude;
        mOdometer = odometer;
        mRpm = rpm;
        mEngineHours = engineHours;
        mSpeed = speed;
    }

    public long getUnixTime() {
        return mUnixTime;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public double getOdometer() {
        return mOdometer;
    }

    public double getRpm() {
        return mRpm;
    }

    public double getEngineHours() {
        return mEngineHours;
    }

    public double getSpeed() {
        return mSpeed;
    }
}
