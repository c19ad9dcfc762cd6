/*
 * Serializable holder for one recorded sample: latMin and lonMin, date and time as strings,
 * odometer, enginSpeed, engineHours and roadSpeed as ints, and an eventId. EldData passes single
 * instances to newBatchFound and lists of them to onUnIdentifiedLogCompleted.
 */
package com.syrabex.hodinv.eldlib.application;

import java.io.Serializable;

public class EldBatchData implements Serializable{
    private double latMin;
    private double lonMin;
    private String date;
    private String time;
    private int odometer;
    private int enginSpeed;
    private int engineHours;
    private int roadSpeed;
    /**
     * The eight-argument constructor does not set this, so it stays 0 until setEventId is called.
     */
    private int eventId;

    public EldBatchData(double latMin, double lonMin, String date, String time, int odometer, int enginSpeed, int engineHours, int roadSpeed) {
        this.latMin = latMin;
        this.lonMin = lonMin;
        this.date = date;
        this.time = time;
        this.odometer = odometer;
        this.enginSpeed = enginSpeed;
        this.engineHours = engineHours;
        this.roadSpeed = roadSpeed;
    }

    /**
     * Leaves every number at 0 and date and time null, so the setters must fill it before it is
     * used.
     */
    public EldBatchData() {
    }

    public double getLatMin() {
        return latMin;
    }

    public double getLonMin() {
        return lonMin;
    }

    public String getTime() {
        return time;
    }

    public String getDate() {
        return date;
    }

    public int getOdometer() {
        return odometer;
    }

    public int getEnginSpeed() {
        return enginSpeed;
    }

    public int getEngineHours() {
        return engineHours;
    }

    public int getRoadSpeed() {
        return roadSpeed;
    }

    public void setOdometer(int odometer) {
        this.odometer = odometer;
    }

    public void setEnginSpeed(int enginSpeed) {
        this.enginSpeed = enginSpeed;
    }

    public void setEngineHours(int engineHours) {
        this.engineHours = engineHours;
    }

    public void setRoadSpeed(int roadSpeed) {
        this.roadSpeed = roadSpeed;
    }

    public void setLatMin(double latMin) {
        this.latMin = latMin;
    }

    public void setLonMin(double lonMin) {
        this.lonMin = lonMin;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    @Override
    public String toString() {
        // Lists the fields in a different order from their declarations and includes eventId.
        // Strings are wrapped in quotes, so a null date prints as date='null'.
        return "EldBatchData{" +
        "odometer=" + odometer +
        ", enginSpeed=" + enginSpeed +
        ", engineHours=" + engineHours +
        ", roadSpeed=" + roadSpeed +
        ", latMin=" + latMin +
        ", lonMin=" + lonMin +
        ", date='" + date + '\'' +
        ", time='" + time + '\'' +
        ", eventId=" + eventId +
        '}';
    }
}
