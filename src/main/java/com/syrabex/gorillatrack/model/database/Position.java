/*
 * Stores one GPS movement sample in the position table. A sample holds the previous and new
 * coordinates, distance, timestamp, odometer and engine hours, plus the driver, vehicle, state,
 * VINs, heading and source recorded with it. The public constructor fills every column and starts
 * the send flag at false. setSend is the only mutator, so every other field is read-only after
 * construction. Driver state and ELD status are kept as enum ordinals: getDriverState turns the
 * number back into a DriverState, while getEldStatus returns the raw integer.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrabex.gorillatrack.model.eld.EldStatus;

/**
 * Represents position object in database.
 */
@DatabaseTable(tableName = "position")
public class Position {
    /**
     * These constants are reused by the annotations below, so each column name has a single
     * definition.
     */
    public static final String FIELD_DRIVER_ID = "idDriver";
    public static final String FIELD_DISTANCE = "distance";
    public static final String FIELD_TIMESTAMP = "timestamp";
    public static final String FIELD_DRIVER_STATE = "driverState";
    public static final String FIELD_ELD_STATUS = "eldStatus";
    public static final String FIELD_SEND = "send";
    public static final String FIELD_STATE = "state";
    public static final String ODOMETER = "odometer";
    public static final String ENGINE_HOURS = "engineHours";
    public static final String DAY = "day";
    public static final String VIN_HARDWARE = "vinHw";
    public static final String VIN_VEHICLE = "vinVeh";
    public static final String HEADING = "heading";
    public static final String SOURCE = "source";

    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;
    @DatabaseField(columnName = "oldLatitude")
    private Double mOldLatitude;
    @DatabaseField(columnName = "oldLongitude")
    private Double mOldLongitude;
    @DatabaseField(columnName = "newdLatitude")
    private Double mNewLatitude;
    @DatabaseField(columnName = "newLongitude")
    private Double mNewLongitude;
    @DatabaseField(columnName = FIELD_DISTANCE)
    private Double mDistance;
    @DatabaseField(columnName = FIELD_TIMESTAMP)
    private Long mTimestamp;
    /**
     * Holds the DriverState ordinal, so reordering that enum would change the meaning of rows
     * already stored.
     */
    @DatabaseField(columnName = FIELD_DRIVER_STATE)
    private Integer mDriverState;
    /**
     * Both foreign keys are nullable, so a sample can be stored without a driver or a vehicle.
     */
    @DatabaseField(columnName = FIELD_DRIVER_ID, foreign = true)
    private User mDriver;
    @DatabaseField(columnName = "idVehicle", foreign = true)
    private Vehicle mVehicle;
    @DatabaseField(columnName = FIELD_STATE)
    private String mState;
    /**
     * The constructor sets this to false, and only setSend changes it afterwards.
     */
    @DatabaseField(columnName = FIELD_SEND)
    private Boolean mSend;
    /**
     * Holds the EldStatus ordinal. It is never null for rows built by the constructor, because a
     * missing status is replaced by NOT_STARTED.
     */
    @DatabaseField(columnName = FIELD_ELD_STATUS)
    private Integer mEldStatus;
    @DatabaseField(columnName = ODOMETER)
    private Double mOdometer;
    @DatabaseField(columnName = ENGINE_HOURS)
    private Double mEngineHours;
    @DatabaseField(columnName = DAY)
    private String mDay;
    @DatabaseField(columnName = VIN_HARDWARE)
    private String mVinHardware;
    @DatabaseField(columnName = VIN_VEHICLE)
    private String mVinVehicle;
    @DatabaseField(columnName = HEADING)
    private String mHeading;
    @DatabaseField(columnName = SOURCE)
    private String mSource;

    public Position(double oldLatitude, double oldLongitude, double newLatitude, double newLongitude,
                    double distance, long timestamp, DriverState driverState, User driver,
                    Vehicle vehicle, String state, EldStatus eldStatus,
                    double odometer, double engineHours, String day, String vinHw,
                    String vinVeh, String heading, String source) {
        mOldLatitude = oldLatitude;
        mOldLongitude = oldLongitude;
        mNewLatitude = newLatitude;
        mNewLongitude = newLongitude;
        mDistance = distance;
        mTimestamp = timestamp;
        // driverState must not be null; a null argument throws NullPointerException at this line.
        mDriverState = driverState.ordinal();
        mDriver = driver;
        mVehicle = vehicle;
        mState = state;
        mSend = false;
        // Falls back to NOT_STARTED when no ELD status is given.
        mEldStatus = eldStatus != null
                ? eldStatus.ordinal() : EldStatus.NOT_STARTED.ordinal();

        mOdometer = odometer;
        mEngineHours = engineHours;
        mDay = day;
        mVinHardware = vinHw;
        mVinVehicle = vinVeh;
        mHeading = heading;
        mSource = source;
    }

    /**
     * The ORM uses this no-arg constructor to rebuild rows; every field stays null until the row's
     * columns are loaded.
     */
    private Position() {
    }

    public Long getId() {
        return mId;
    }

    public Double getOldLatitude() {
        return mOldLatitude;
    }

    public Double getOldLongitude() {
        return mOldLongitude;
    }

    public Double getNewLatitude() {
        return mNewLatitude;
    }

    public Double getNewLongitude() {
        return mNewLongitude;
    }

    public Long getTimestamp() {
        return mTimestamp;
    }

    public DriverState getDriverState() {
        // Guards against a null column or an ordinal outside the enum, such as a stored -1, and
        // returns null instead of throwing ArrayIndexOutOfBoundsException.
        if (mDriverState != null && mDriverState >= 0 && mDriverState < DriverState.values().length) {
            return DriverState.values()[mDriverState];
        }
        return null;
    }

    public User getDriver() {
        return mDriver;
    }

    public Vehicle getVehicle() {
        return mVehicle;
    }

    public Boolean getSend() {
        return mSend;
    }

    public Double getDistance() {
        return mDistance;
    }

    public void setSend(boolean send) {
        mSend = send;
    }

    public String getState() {
        return mState;
    }

    /**
     * Returns the stored ordinal unconverted, so compare it with EldStatus.X.ordinal() rather than
     * with an EldStatus value.
     */
    public Integer getEldStatus() {
        return mEldStatus;
    }

    public Double getmOdometer() {
        return mOdometer;
    }

    public Double getmEngineHours() {
        return mEngineHours;
    }

    public String getDay() {
        return mDay;
    }

    public String getVinHardware() {
        return mVinHardware;
    }

    public String getVinVehicle() {
        return mVinVehicle;
    }

    public String getHeading() {
        return mHeading;
    }

    public String getSource() {
        return mSource;
    }
}
