/*
 * Maps one row of the batchData table, which holds a snapshot of vehicle telemetry: odometer,
 * engine speed and hours, road speed, position, and date and time as strings, plus vehicle,
 * driver, time zone and event identifiers. Every field is a nullable wrapper with a plain getter
 * and setter and no checks, so whatever a caller sets is written as is. EVENT_ID names the eventId
 * column for use in queries.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Queries must use the column names given below, not the Java field names, where the two differ.
 */
@DatabaseTable(tableName = "batchData")
public class EldBatchData {
    /**
     * Stays null until ORMLite assigns the generated key on insert.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;

    @DatabaseField(columnName = "odometer")
    private Double odometer;

    /**
     * The Java name enginSpeed differs from the engineSpeed column; queries must use the column
     * name.
     */
    @DatabaseField(columnName = "engineSpeed")
    private Double enginSpeed;

    @DatabaseField(columnName = "engineHours")
    private Double engineHours;

    @DatabaseField(columnName = "roadSpeed")
    private Double roadSpeed;

    /**
     * Stored in the lat column, and lonMin below in the lon column; the Java names differ from the
     * column names.
     */
    @DatabaseField(columnName = "lat")
    private Double latMin;

    @DatabaseField(columnName = "lon")
    private Double lonMin;

    /**
     * Date and time are kept as text exactly as set, so sorting or parsing them depends on the
     * format the caller supplies.
     */
    @DatabaseField(columnName = "date")
    private String date;

    @DatabaseField(columnName = "time")
    private String time;

    @DatabaseField(columnName = "mVehicleId")
    private Long mVehicleId;

    @DatabaseField(columnName = "mVehicleName")
    private String mVehicleName;

    @DatabaseField(columnName = "eldAuthValue")
    private String mEldAuthValue;

    @DatabaseField(columnName = "timeZone")
    private String mTimeZone;

    @DatabaseField(columnName = "driverId")
    private Long mDriverId;

    @DatabaseField(columnName = "eventId")
    private Long mEventId;

    /**
     * Must equal the columnName of mEventId above for queries by event to find rows.
     */
    public static final String EVENT_ID = "eventId";


    /**
     * ORMLite needs a public or accessible no-argument constructor to create instances when it
     * reads rows.
     */
    public EldBatchData() {
    }

    public Double getOdometer() {
        return odometer;
    }

    public void setOdometer(Double odometer) {
        this.odometer = odometer;
    }

    public Double getEnginSpeed() {
        return enginSpeed;
    }

    public void setEnginSpeed(Double enginSpeed) {
        this.enginSpeed = enginSpeed;
    }

    public Double getEngineHours() {
        return engineHours;
    }

    public void setEngineHours(Double engineHours) {
        this.engineHours = engineHours;
    }

    public Double getRoadSpeed() {
        return roadSpeed;
    }

    public void setRoadSpeed(Double roadSpeed) {
        this.roadSpeed = roadSpeed;
    }

    public Double getLatMin() {
        return latMin;
    }

    public void setLatMin(Double latMin) {
        this.latMin = latMin;
    }

    public Double getLonMin() {
        return lonMin;
    }

    public void setLonMin(Double lonMin) {
        this.lonMin = lonMin;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public Long getmVehicleId() {
        return mVehicleId;
    }

    public void setmVehicleId(Long mVehicleId) {
        this.mVehicleId = mVehicleId;
    }

    public String getmVehicleName() {
        return mVehicleName;
    }

    public void setmVehicleName(String mVehicleName) {
        this.mVehicleName = mVehicleName;
    }

    public String getmEldAuthValue() {
        return mEldAuthValue;
    }

    public void setmEldAuthValue(String mEldAuthValue) {
        this.mEldAuthValue = mEldAuthValue;
    }

    public String getmTimeZone() {
        return mTimeZone;
    }

    public void setmTimeZone(String mTimeZone) {
        this.mTimeZone = mTimeZone;
    }

    /**
     * The setter is named setDriverId while its getter is getmDriverId, unlike the other pairs.
     */
    public void setDriverId(Long mDriverId) {
        this.mDriverId = mDriverId;
    }

    public Long getmDriverId() {
        return mDriverId;
    }

    public void setmEventId(Long mEventId) {
        this.mEventId = mEventId;
    }

    public Long getmEventId() {
        return mEventId;
    }
}
