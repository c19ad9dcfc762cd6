/*
 * Maps a row of the "dailyLogValue" table: a typed event value with time, location text, engine
 * hours, odometer, flags, coordinates and driver and device states, linked to a DailyLog and
 * optionally to a DailyLogHistory. The two createFromNetwork overloads copy the same fields from
 * the network-model value, including the position unpacked into longitude, latitude and the two
 * state strings, and differ only in setting the history link. The value type is stored as an enum
 * name string and turned back into a DailyLogValueType on read.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@SuppressWarnings("ALL")
@DatabaseTable(tableName = "dailyLogValue")
public class DailyLogValue {
    public static final String EVENT_ID = "eventId";
    public static final String DAILY_LOG_HISTORY = "idDailyLogHistory";

    private static final String LOCATION_LONG_NEW = "longitude";
    private static final String LOCATION_LAT_NEW = "latitude";
    private static final String STATE = "driverState";
    private static final String ELD_STATE = "eldState";
    private static final String VEHICLE_ID = "vehicleId";

    public static final String ENGINE_HOURS = "engineHours";
    public static final String ODOMETER = "odometer";
    public static final String OIL_FIELD_WAITING = "oilFieldWaiting";
    public static final String PERSONAL_USE = "personalUse";
    public static final String COORDINATES = "coordinates";
    public static final String LOCATION_ENTRY_TYPE = "locationEntryType";

    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;
    @DatabaseField(columnName = "strValue")
    private String mValue;
    /**
     * Holds a DailyLogValueType name as text; createFromNetwork copies the network string
     * unchecked, so a value that is not a constant name only fails later in getType.
     */
    @DatabaseField(columnName = "strType")
    private String mType;
    @DatabaseField(columnName = "idDailyLog", foreign = true)
    private DailyLog mDailyLog;
    @DatabaseField(columnName = "valueTime")
    private Long mValueTime;
    @DatabaseField(columnName = "location")
    private String mLocation;
    @DatabaseField(columnName = ENGINE_HOURS)
    private Double mEngineHours;
    @DatabaseField(columnName = ODOMETER)
    private Double mOdometer;
    @DatabaseField(columnName = EVENT_ID)
    private String mEventId;
    @DatabaseField(columnName = PERSONAL_USE)
    private Boolean mPersonalUse;
    @DatabaseField(columnName = OIL_FIELD_WAITING)
    private Boolean mOilFieldWaiting;

    /**
     * Longitude and latitude are 0.0 when the network value had no coordinates, so readers get
     * zeros rather than null for an absent position.
     */
    @DatabaseField(columnName = LOCATION_LONG_NEW)
    private Double mLocationLongNew;
    @DatabaseField(columnName = LOCATION_LAT_NEW)
    private Double mLocationLatNew;
    @DatabaseField(columnName = STATE)
    private String mDriverState;
    @DatabaseField(columnName = ELD_STATE)
    private String mEldState;
    @DatabaseField(columnName = VEHICLE_ID)
    private Long mVehicleId;
    /**
     * The schema default "AUTO" applies at the column level; createFromNetwork always overwrites
     * the field with the network value.
     */
    @DatabaseField(columnName = LOCATION_ENTRY_TYPE, defaultValue = "AUTO")
    private String mLocationEntryType;

    /**
     * Setters/Getters
     **/

    public DailyLog getmDailyLog() {
        return mDailyLog;
    }

    public void setmDailyLog(DailyLog mDailyLog) {
        this.mDailyLog = mDailyLog;
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String mLocation) {
        this.mLocation = mLocation;
    }

    /**
     * No-argument constructor for ORMLite to build rows from queries.
     */
    private DailyLogValue() {
    }

    public DailyLogHistory getmDailyLogHistory() {
        return mDailyLogHistory;
    }

    public void setmDailyLogHistory(DailyLogHistory mDailyLogHistory) {
        this.mDailyLogHistory = mDailyLogHistory;
    }

    /**
     * Foreign field of type DailyLogHistory that DailyLogHistory's eager values collection relies
     * on; values created with the one-argument constructor leave it null.
     */
    @DatabaseField(columnName = DAILY_LOG_HISTORY, foreign = true)
    private DailyLogHistory mDailyLogHistory;

    public DailyLogValue(DailyLog dailyLog) {
        mDailyLog = dailyLog;
    }

    public DailyLogValue(DailyLog mDailyLog, DailyLogHistory mDailyLogHistory) {
        this.mDailyLog = mDailyLog;
        this.mDailyLogHistory = mDailyLogHistory;
    }

    /**
     * Builds a value tied only to a DailyLog; the history link stays null and the id is left for
     * the database to generate.
     */
    public static DailyLogValue createFromNetwork(com.syrabex.gorillatrack.model.network.DailyLogValue dailyLogValueNet, DailyLog dailyLog) {
        DailyLogValue dailyLogValue = new DailyLogValue(dailyLog);
        dailyLogValue.mType = dailyLogValueNet.getType();
        dailyLogValue.mValue = dailyLogValueNet.getValue();
        dailyLogValue.mValueTime = dailyLogValueNet.getTime();
        dailyLogValue.mLocation = dailyLogValueNet.getLocation();
        dailyLogValue.mEngineHours = dailyLogValueNet.getEngineHours();
        dailyLogValue.mOdometer = dailyLogValueNet.getOdometer();
        dailyLogValue.mEventId = dailyLogValueNet.getEventId();
        dailyLogValue.mPersonalUse = dailyLogValueNet.getPersonalUse();
        dailyLogValue.mOilFieldWaiting = dailyLogValueNet.getOilFieldWaiting();

        // A missing position gives 0.0 for both coordinates and empty driver and device states;
        // otherwise the location array is read as index 0 longitude and index 1 latitude, so a
        // position of {-97.5, 35.4} stores longitude -97.5 and latitude 35.4.
        com.syrabex.gorillatrack.model.network.Position position = dailyLogValueNet.getCoordinates();
        if (position == null) {
            dailyLogValue.mLocationLongNew = 0.0;
            dailyLogValue.mLocationLatNew = 0.0;
            dailyLogValue.mDriverState = "";
            dailyLogValue.mEldState = "";
        } else {
            dailyLogValue.mLocationLongNew = position.getLocationNew()[0];
            dailyLogValue.mLocationLatNew = position.getLocationNew()[1];
            dailyLogValue.mDriverState = position.getDriverState();
            dailyLogValue.mEldState = position.getEldStatus();
        }
        // Taken from the network even when it is null, which replaces the in-memory field, so the
        // "AUTO" schema default is not applied by this assignment.
        dailyLogValue.mLocationEntryType = dailyLogValueNet.getLocationEntryType();

        return dailyLogValue;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        this.mValue = value;
    }

    /**
     * Enum.valueOf throws NullPointerException for a null stored type and IllegalArgumentException
     * for a name that matches no constant.
     */
    public DailyLogValueType getType() {
        return DailyLogValueType.valueOf(mType);
    }

    /**
     * Stores the constant's name, which getType reverses; a null type throws NullPointerException
     * here.
     */
    public void setType(DailyLogValueType type) {
        mType = type.name();
    }

    public Long getId() {
        return mId;
    }

    public DailyLog getDailyLog() {
        return mDailyLog;
    }

    public Long getValueTime() {
        return mValueTime;
    }

    public void setValueTime(Long valueTime) {
        mValueTime = valueTime;
    }

    public Double getEngineHours() {
        return mEngineHours;
    }

    public void setEngineHours(Double engineHours) {
        mEngineHours = engineHours;
    }

    public Double getOdometer() {
        return mOdometer;
    }

    public void setOdometer(Double mOdometer) {
        this.mOdometer = mOdometer;
    }

    public String getEventId() {
        return mEventId;
    }

    public void setEventId(String mEventId) {
        this.mEventId = mEventId;
    }

    public Boolean getPersonalUse() {
        return mPersonalUse;
    }

    public void setPersonalUse(Boolean mPersonalUse) {
        this.mPersonalUse = mPersonalUse;
    }

    public Double getLocationLongNew() {
        return mLocationLongNew;
    }

    public void setLocationLongNew(Double mLocationLongNew) {
        this.mLocationLongNew = mLocationLongNew;
    }

    public Double getLocationLatNew() {
        return mLocationLatNew;
    }

    public void setLocationLatNew(Double mLocationLatNew) {
        this.mLocationLatNew = mLocationLatNew;
    }

    public String getDriverState() {
        return mDriverState;
    }

    public void setDriverState(String mDriverState) {
        this.mDriverState = mDriverState;
    }

    public String getEldState() {
        return mEldState;
    }

    public void setEldState(String mEldState) {
        this.mEldState = mEldState;
    }

    public Long getVehicleId() {
        return mVehicleId;
    }

    public void setVehicleId(Long vehicleId) {
        mVehicleId = vehicleId;
    }

    public Boolean getOilFieldWaiting() {
        return mOilFieldWaiting;
    }

    public void setOilFieldWaiting(Boolean oilFieldWaiting) {
        this.mOilFieldWaiting = oilFieldWaiting;
    }

    /**
     * Same copy as the two-argument overload, including the position handling, plus the history
     * link; changes to the copied fields must be kept in step in both.
     */
    public static DailyLogValue createFromNetwork(com.syrabex.gorillatrack.model.network.DailyLogValue dailyLogValueNet, DailyLog dailyLog, DailyLogHistory dailyLogHistory) {
        DailyLogValue dailyLogValue = new DailyLogValue(dailyLog, dailyLogHistory);
        dailyLogValue.mType = dailyLogValueNet.getType();
        dailyLogValue.mValue = dailyLogValueNet.getValue();
        dailyLogValue.mValueTime = dailyLogValueNet.getTime();
        dailyLogValue.mLocation = dailyLogValueNet.getLocation();
        dailyLogValue.mEngineHours = dailyLogValueNet.getEngineHours();
        dailyLogValue.mOdometer = dailyLogValueNet.getOdometer();
        dailyLogValue.mEventId = dailyLogValueNet.getEventId();
        dailyLogValue.mPersonalUse = dailyLogValueNet.getPersonalUse();
        dailyLogValue.mOilFieldWaiting = dailyLogValueNet.getOilFieldWaiting();

        com.syrabex.gorillatrack.model.network.Position position = dailyLogValueNet.getCoordinates();
        if (position == null) {
            dailyLogValue.mLocationLongNew = 0.0;
            dailyLogValue.mLocationLatNew = 0.0;
            dailyLogValue.mDriverState = "";
            dailyLogValue.mEldState = "";
        } else {
            dailyLogValue.mLocationLongNew = position.getLocationNew()[0];
            dailyLogValue.mLocationLatNew = position.getLocationNew()[1];
            dailyLogValue.mDriverState = position.getDriverState();
            dailyLogValue.mEldState = position.getEldStatus();
        }
        dailyLogValue.mLocationEntryType = dailyLogValueNet.getLocationEntryType();

        return dailyLogValue;
    }

    public String getLocationEntryType() {
        return mLocationEntryType;
    }

    public void setLocationEntryType(String locationEntryType) {
        mLocationEntryType = locationEntryType;
    }
}
