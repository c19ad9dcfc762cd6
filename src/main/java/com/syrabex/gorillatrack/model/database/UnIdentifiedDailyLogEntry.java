/*
 * Stores one driver-state span of an unidentified daily log in the unIdentifiedDailyLogEntry
 * table. A span holds its start and end times, distance, odometer, start odometer, engine hours,
 * driver id, location and the DriverState as an ordinal. Each entry links to its parent
 * UnIdentifiedDailyLog through a foreign key, which is how the parent's eager entry collection
 * finds it. Entries sort by ascending start time through compareTo, so a list copied from that
 * collection can be ordered with Collections.sort.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * When user is not logged in, the application will log driver conditions,
 * that informations can be saved into database.
 */
@DatabaseTable(tableName = "unIdentifiedDailyLogEntry")
public class UnIdentifiedDailyLogEntry implements Comparable<UnIdentifiedDailyLogEntry> {

    /**
     * location, odometer and engineHours repeat column names that the annotations below spell out
     * literally, so a rename must change both places.
     */
    public static final String EVENT_ID = "eventId";
    public static final String LOCATION = "location";
    public static final String ODOMETER = "odometer";
    public static final String ENGINE_HOURS = "engineHours";

    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;

    // time when driver state was changed to specific mDriverState
    @DatabaseField(columnName = "startTime")
    private Long mStartTime;

    // time when driver state was changed from specific mDriverState
    @DatabaseField(columnName = "endTime")
    private Long mEndTime;

    @DatabaseField(columnName = "distance")
    private Double mDistance;

    @DatabaseField(columnName = "engineHours")
    private Double mEngineHours;

    @DatabaseField(columnName = "odometer")
    private Double mOdometer;

    /**
     * A plain numeric id rather than a foreign reference, so no User object is loaded with the
     * entry.
     */
    @DatabaseField(columnName = "driverId")
    private Long mDriverId;

    // ordinal of the DriverState
    @DatabaseField(columnName = "driverState")
    private Integer mDriverState;

    @DatabaseField(columnName = "startOdometerValue")
    private Double mStartOdometerValue;

    @DatabaseField(columnName = "location")
    private String mLocation;

    // parent daily log
    @DatabaseField(columnName = "idUnidentifiedDailyLog", foreign = true)
    private UnIdentifiedDailyLog mDailyLog;

    // no-arg constructor, needed by ORMLite to retrieve elements from db
    public UnIdentifiedDailyLogEntry() {
    }

    /**
     * Ties a new entry to its parent log; all other fields start null.
     */
    public UnIdentifiedDailyLogEntry(UnIdentifiedDailyLog log) {
        mDailyLog = log;
    }

    public UnIdentifiedDailyLog getmDailyLog() {
        return mDailyLog;
    }

    public void setmDailyLog(UnIdentifiedDailyLog mDailyLog) {
        this.mDailyLog = mDailyLog;
    }

    @Override
    public int compareTo(UnIdentifiedDailyLogEntry another) {
        // Orders by ascending start time; for example, 1000 sorts before 2000. A null start time
        // on either side throws NullPointerException, so set it before sorting. Entries with equal
        // start times compare as 0, so a sorted set would keep only one of them.
        return mStartTime.compareTo(another.mStartTime);
    }

    public Long getmId() {
        return mId;
    }

    public void setmId(Long mId) {
        this.mId = mId;
    }

    public Long getmStartTime() {
        return mStartTime;
    }

    public void setmStartTime(Long mStartTime) {
        this.mStartTime = mStartTime;
    }

    public Long getmEndTime() {
        return mEndTime;
    }

    public void setmEndTime(Long mEndTime) {
        this.mEndTime = mEndTime;
    }

    public Double getmDistance() {
        return mDistance;
    }

    public void setmDistance(Double mDistance) {
        this.mDistance = mDistance;
    }

    public Double getmEngineHours() {
        return mEngineHours;
    }

    public void setmEngineHours(Double mEngineHours) {
        this.mEngineHours = mEngineHours;
    }

    public Double getmOdometer() {
        return mOdometer;
    }

    public void setmOdometer(Double mOdometer) {
        this.mOdometer = mOdometer;
    }

    public Long getmDriverId() {
        return mDriverId;
    }

    public void setmDriverId(Long mDriverId) {
        this.mDriverId = mDriverId;
    }

    public DriverState getmDriverState() {
        // A null or out-of-range ordinal returns null instead of throwing.
        if (mDriverState != null && mDriverState >= 0 && mDriverState < DriverState.values().length) {
            return DriverState.values()[mDriverState];
        }
        return null;
    }

    public void setmDriverState(DriverState driverState) {
        // Stores the ordinal; a null argument throws NullPointerException, so this setter cannot
        // clear the state.
        mDriverState = driverState.ordinal();
    }

    public Double getmStartOdometerValue() {
        return mStartOdometerValue;
    }

    public void setmStartOdometerValue(Double mStartOdometerValue) {
        this.mStartOdometerValue = mStartOdometerValue;
    }

    public String getmLocation() {
        return mLocation;
    }

    public void setmLocation(String mLocation) {
        this.mLocation = mLocation;
    }
}
