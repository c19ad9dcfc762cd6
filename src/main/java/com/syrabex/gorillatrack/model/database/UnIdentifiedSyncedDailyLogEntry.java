package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrabex.gorillatrack.model.network.UnIdentifiedDriverLog;

/**
 * Entry of an {@link UnIdentifiedSyncedLog}. Same columns as {@link UnIdentifiedDailyLogEntry},
 * kept in a table of its own.
 */
@DatabaseTable(tableName = "unIdentifiedSyncedDailyLogEntry")
public class UnIdentifiedSyncedDailyLogEntry {

    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;

    // minute of day when the state began
    @DatabaseField(columnName = "startTime")
    private Long mStartTime;

    // minute of day when the state ended
    @DatabaseField(columnName = "endTime")
    private Long mEndTime;

    @DatabaseField(columnName = "distance")
    private Double mDistance;

    @DatabaseField(columnName = "engineHours")
    private Double mEngineHours;

    @DatabaseField(columnName = "odometer")
    private Double mOdometer;

    @DatabaseField(columnName = "driverId")
    private Long mDriverId;

    // ordinal of the DriverState
    @DatabaseField(columnName = "driverState")
    private Integer mDriverState;

    @DatabaseField(columnName = "location")
    private String mLocation;

    // parent log
    @DatabaseField(columnName = "idUnidentifiedDailyLog", foreign = true)
    private UnIdentifiedSyncedLog mDailyLog;

    // no-arg constructor, needed by ORMLite to retrieve elements from db
    private UnIdentifiedSyncedDailyLogEntry() {
    }

    public Long getmStartTime() {
        return mStartTime;
    }

    public Long getmEndTime() {
        return mEndTime;
    }

    /**
     * Returns null when the stored ordinal is missing or out of range.
     */
    public DriverState getmDriverState() {
        if (mDriverState != null && mDriverState >= 0 && mDriverState < DriverState.values().length) {
            return DriverState.values()[mDriverState];
        }
        return null;
    }

    /**
     * The state arrives by its network name (DriverState.fromString).
     */
    public static UnIdentifiedSyncedDailyLogEntry createFromNetwork(
            UnIdentifiedDriverLog.UnIdentifiedLogEntry entry, UnIdentifiedSyncedLog log) {
        UnIdentifiedSyncedDailyLogEntry result = new UnIdentifiedSyncedDailyLogEntry();
        result.mStartTime = entry.getmStartTime();
        result.mEndTime = entry.getmEndTime();
        result.mDistance = entry.getmDistance();
        result.mEngineHours = entry.getmEngineHours();
        result.mOdometer = entry.getmOdometer();
        result.mDriverId = entry.getDriverId();
        result.mDriverState = DriverState.fromString(entry.getmDriverState()).ordinal();
        result.mLocation = entry.getmLocation();
        result.mDailyLog = log;
        return result;
    }
}
