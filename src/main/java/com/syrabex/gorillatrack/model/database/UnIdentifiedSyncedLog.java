package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrabex.gorillatrack.model.network.UnIdentifiedDriverLog;

/**
 * One day of unidentified driving as the server returned it, with its entries loaded eagerly.
 * Same columns as {@link UnIdentifiedDailyLog}, kept in a table of its own.
 */
@DatabaseTable(tableName = "unIdentifiedSyncedDailyLog")
public class UnIdentifiedSyncedLog {

    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;

    @DatabaseField(columnName = "idVehicle")
    private Long mVehicle;

    @DatabaseField(columnName = "vehicleName")
    private String mVehicleName;

    @DatabaseField(columnName = "day")
    private String mDay;

    @DatabaseField(columnName = "distance")
    private Double mDistance;

    @DatabaseField(columnName = "eldAuthValue")
    private String mEldAuthValue;

    @DatabaseField(columnName = "fromLocation")
    private String mFromLocation;

    @DatabaseField(columnName = "toLocation")
    private String mToLocation;

    @DatabaseField(columnName = "timeZone")
    private String mTimezone;

    @ForeignCollectionField(eager = true)
    ForeignCollection<UnIdentifiedSyncedDailyLogEntry> mEntries;

    // no-arg constructor, needed by ORMLite to retrieve elements from db
    private UnIdentifiedSyncedLog() {
    }

    public String getmDay() {
        return mDay;
    }

    public ForeignCollection<UnIdentifiedSyncedDailyLogEntry> getmEntries() {
        return mEntries;
    }

    /**
     * Copies the log's own fields; its entries are created apart, each pointing at this log.
     */
    public static UnIdentifiedSyncedLog createFromNetwork(UnIdentifiedDriverLog log) {
        UnIdentifiedSyncedLog result = new UnIdentifiedSyncedLog();
        result.mVehicle = log.getmVehicleId();
        result.mVehicleName = log.getmVehicleName();
        result.mDay = log.getmDay();
        result.mDistance = log.getmDistance();
        result.mEldAuthValue = log.getmEldAuthValue();
        result.mFromLocation = log.getmFromLocation();
        result.mToLocation = log.getmToLocation();
        result.mTimezone = log.getmTimeZone();
        return result;
    }
}
