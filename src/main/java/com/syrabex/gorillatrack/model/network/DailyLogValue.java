/*
 * Gson-mapped network form of one recorded value on a daily log, with its time, type, location,
 * odometer, engine hours, flags and optional position. createFromDb builds it from the database
 * value: most fields are copied directly, while coordinates and driver state are filled only under
 * conditions.
 */
package com.syrabex.gorillatrack.model.network;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class DailyLogValue {

    @SerializedName("time")
    private Long mTime;

    @SerializedName("value")
    private String mValue;

    @SerializedName("type")
    private String mType;

    @SerializedName("location")
    private String mLocation;

    @SerializedName("odometer")
    private Double mOdometer = 0D;

    @SerializedName("engineHours")
    private Double mEngineHours = 0D;

    /**
     * Starts as "" but createFromDb overwrites it with the database event id, which may be null.
     */
    @SerializedName("eventId")
    private String mEventId = "";

    @SerializedName("coordinates")
    private Position mCoordinates;

    @SerializedName("driverState")
    private String mDriverState;

    @SerializedName("personalUse")
    private Boolean mPersonalUse;

    @SerializedName("oilFieldWaiting")
    private Boolean mOilFieldWaiting;

    @SerializedName("locationEntryType")
    private String mLocationEntryType;

    public Long getTime() {
        return mTime;
    }

    public String getValue() {
        return mValue;
    }

    public String getType() {
        return mType;
    }

    public String getLocation() {
        return mLocation;
    }

    public Double getEngineHours() {
        return mEngineHours;
    }

    public Double getOdometer() {
        return mOdometer;
    }

    public String getEventId() {
        return mEventId;
    }

    public Boolean getPersonalUse() {
        return mPersonalUse;
    }

    public Boolean getOilFieldWaiting() {
        return mOilFieldWaiting;
    }

    /**
     * Copies the database value into a new instance. value.getType() must be non-null, because its
     * enum name() becomes the type string.
     */
    public static DailyLogValue createFromDb(com.syrabex.gorillatrack.model.database.DailyLogValue value) {
        DailyLogValue dailyLogValue = new DailyLogValue();
        dailyLogValue.mTime = value.getValueTime();
        dailyLogValue.mValue = value.getValue();
        dailyLogValue.mType = value.getType().name();
        dailyLogValue.mLocation = value.getLocation();
        dailyLogValue.mEngineHours = value.getEngineHours();
        dailyLogValue.mOdometer = value.getOdometer();
        dailyLogValue.mEventId = value.getEventId();
        dailyLogValue.mPersonalUse = value.getPersonalUse();
        dailyLogValue.mOilFieldWaiting = value.getOilFieldWaiting();
        // A position is attached only when the ELD state is non-empty. It takes the new longitude
        // and latitude, and any null odometer or engine hours become 0.0 inside the Position. The
        // mOdometer and mEngineHours fields above still keep the raw values, which may be null.
        if (!TextUtils.isEmpty(value.getEldState())) {
            dailyLogValue.mCoordinates = Position.newPosition(
                    value.getVehicleId(),
                    value.getLocationLongNew(),
                    value.getLocationLatNew(),
                    value.getValueTime(),
                    value.getDriverState(),
                    value.getOdometer() != null ? value.getOdometer() : 0.0d,
                    value.getEngineHours() != null ? value.getEngineHours() : 0.0d);
        }
        // An empty driver state leaves the field null instead of storing "".
        if (!TextUtils.isEmpty(value.getDriverState())) {
            dailyLogValue.mDriverState = value.getDriverState();
        }
        dailyLogValue.mLocationEntryType = value.getLocationEntryType();
        return dailyLogValue;
    }

    public Position getCoordinates() {
        return mCoordinates;
    }

    public String getLocationEntryType() {
        return mLocationEntryType;
    }

    public void setLocationEntryType(String locationEntryType) {
        mLocationEntryType = locationEntryType;
    }
}
