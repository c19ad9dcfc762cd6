/*
 * Groups one day of driving recorded without a logged-in driver into the unIdentifiedDailyLog
 * table. A log holds the vehicle id and name, the day, distance, auth value, start and end
 * locations and timezone. Its UnIdentifiedDailyLogEntry rows point back here through their
 * idUnidentifiedDailyLog foreign key and are loaded eagerly into mEntries when the log is read.
 * The day-only constructor creates a new log, and every other column is filled through plain
 * setters before saving.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "unIdentifiedDailyLog")
public class UnIdentifiedDailyLog {

    /**
     * day, eldAuthValue, fromLocation and toLocation repeat column names that the annotations
     * below spell out literally, so renaming a column means changing both places.
     */
    public static final String FIELD_NAME_ID_DRIVER = "idDriver";
    public static final String FIELD_NAME_DAY = "day";
    public static final String ELD_AUTH_VALUE = "eldAuthValue";
    public static final String PENDING = "pending";
    public static final String FROM_LOCATION = "fromLocation";
    public static final String TO_LOCATION = "toLocation";

    /**
     * Generated on insert; each entry stores this value in its foreign column to link back to the
     * log.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;

    // into which vehicle unidentified time was spent
    @DatabaseField(columnName = "idVehicle")
    private Long mVehicle;

    /**
     * The vehicle is kept only as a plain id number plus this display name, so reading a log loads
     * no Vehicle object.
     */
    @DatabaseField(columnName = "vehicleName")
    private String mVehicleName;

    @DatabaseField(columnName = "day")
    private String mDay;

    @DatabaseField(columnName = "distance")
    private Double mDistance;

    @DatabaseField(columnName = "eldAuthValue")
    private String mEldAuthValue;

    // location of starting point
    @DatabaseField(columnName = "fromLocation")
    private String mFromLocation;

    // location of ending point
    @DatabaseField(columnName = "toLocation")
    private String mToLocation;

    // timezone
    @DatabaseField(columnName = "timeZone")
    private String mTimezone;

    /**
     * Package-private and eager, so reading a log also loads all of its entries; setmEntries can
     * replace the collection.
     */
    @ForeignCollectionField(eager = true)
    ForeignCollection<UnIdentifiedDailyLogEntry> mEntries;

    // no-arg constructor, needed by ORMLite to retrieve elements from db
    private UnIdentifiedDailyLog() {
    }

    /**
     * Sets only the day; the id is generated when the row is inserted.
     */
    public UnIdentifiedDailyLog(String day) {
        mDay = day;
    }

    public Long getmId() {
        return mId;
    }

    public void setmId(Long mId) {
        this.mId = mId;
    }

    public Long getmVehicle() {
        return mVehicle;
    }

    public void setmVehicle(Long mVehicle) {
        this.mVehicle = mVehicle;
    }

    public String getmDay() {
        return mDay;
    }

    public void setmDay(String mDay) {
        this.mDay = mDay;
    }

    public Double getmDistance() {
        return mDistance;
    }

    public void setmDistance(Double mDistance) {
        this.mDistance = mDistance;
    }

    public String getmEldAuthValue() {
        return mEldAuthValue;
    }

    public void setmEldAuthValue(String mEldAuthValue) {
        this.mEldAuthValue = mEldAuthValue;
    }

    public ForeignCollection<UnIdentifiedDailyLogEntry> getmEntries() {
        return mEntries;
    }

    public void setmEntries(ForeignCollection<UnIdentifiedDailyLogEntry> mEntries) {
        this.mEntries = mEntries;
    }

    public String getmVehicleName() {
        return mVehicleName;
    }

    public void setmVehicleName(String mVehicleName) {
        this.mVehicleName = mVehicleName;
    }

    public String getTimeZone() {
        return mTimezone;
    }

    public void setmTimezone(String mTimeZone) {
        this.mTimezone = mTimeZone;
    }

    public String getmFromLocation() {
        return mFromLocation;
    }

    public void setmFromLocation(String mFromLocation) {
        this.mFromLocation = mFromLocation;
    }

    public String getmToLocation() {
        return mToLocation;
    }

    public void setmToLocation(String mToLocation) {
        this.mToLocation = mToLocation;
    }
}
