/*
 * Holds the latest speed, odometer and engine-hours readings as a mutable value; the constructor
 * sets all three and each setter replaces one, with -1 standing for an unknown reading.
 */
package com.syrabex.gorillatrack.model.eld;

/**
 * Last values read from the ELD; -1 means unknown.
 */
public class EldData {

    private double mSpeed;
    private double mOdometer;
    private double mEngineHours;

    /**
     * No range check is made, so any double, including the -1 for unknown, is stored as given.
     */
    public EldData(double speed, double odometer, double engineHours) {
        mSpeed = speed;
        mOdometer = odometer;
        mEngineHours = engineHours;
    }

    public double getSpeed() {
        return mSpeed;
    }

    public void setSpeed(double speed) {
        mSpeed = speed;
    }

    public double getOdometer() {
        return mOdometer;
    }

    public void setOdometer(double odometer) {
        mOdometer = odometer;
    }

    public double getEngineHours() {
        return mEngineHours;
    }

    public void setEngineHours(double engineHours) {
        mEngineHours = engineHours;
    }
}
