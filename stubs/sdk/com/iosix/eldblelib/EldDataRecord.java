// Stand-in for the IOSiX ELD SDK (com.iosix.eldblelib), which no registry serves: the live engine and position record the connected ELD broadcasts.
package com.iosix.eldblelib;

public class EldDataRecord extends EldBroadcast {
    private final EldEngineStates mEngineState;
    private final double mSpeed;
    private final double mOdometer;
    private final double mEngineHours;
    private final String mVin;
    private final double mLatitude;
    private final double mLongitude;
    private final int mCourse;

    public EldDataRecord(EldEngineStates engineState, double speed, double odometer, double engineHours,
                         String vin, double latitude, double longitude, int course) {
        super(EldBroadcastTypes.ELD_DATA_RECORD, "Data: " + vin + "," + engineState + "," + speed + ","
                + odometer + "," + engineHours + "," + latitude + "," + longitude + "," + course);
        mEngineState = engineState;
        mSpeed = speed;
        mOdometer = odometer;
        mEngineHours = engineHours;
        mVin = vin;
        mLatitude = latitude;
        mLongitude = longitude;
        mCourse = course;
    }

    public EldEngineStates getEngineState() {
        return mEngineState;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public double getOdometer() {
        return mOdometer;
    }

    public double getEngineHours() {
        return mEngineHours;
    }

    public String getVin() {
        return mVin;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public int getCourse() {
        return mCourse;
    }
}
