/*
 * Carries one location sample in the JSON shape Gson writes. It is built either by newPosition
 * from a live coordinate reading or by createFromDB from a stored database Position. Both
 * factories go through the private constructor, so any field a factory does not set stays null.
 * Coordinates are kept as two-element arrays ordered longitude first, then latitude. Of all the
 * fields, only geocodedLocation and roadName have setters, so they can still change after a
 * factory has built the object.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;
import com.syrabex.gorillatrack.model.eld.EldStatus;

public class Position {

    @SerializedName("locOld")
    private Double[] mLocationOld;

    @SerializedName("locNew")
    private Double[] mLocationNew;

    @SerializedName("distance")
    private Double mDistance;

    @SerializedName("date")
    private Long mDate;

    @SerializedName("usState")
    private String mUsState;

    @SerializedName("driverState")
    private String mDriverState;

    @SerializedName("eldState")
    private String mEldStatus;

    @SerializedName("odometer")
    private Double mOdometer;

    @SerializedName("engineHours")
    private Double mEnginHours;

    @SerializedName("vehicleId")
    private Long mVehicleId;

    @SerializedName("driverId")
    private Long mDriverId;

    @SerializedName("day")
    private String mDay;

    @SerializedName("geocodedLocation")
    private String geocodedLocation;

    @SerializedName("roadName")
    private String roadName;

    @SerializedName("hardwareVin")
    private String vinHardware;

    @SerializedName("vin")
    private String vinVehicle;

    @SerializedName("heading")
    private String heading;

    @SerializedName("source")
    private String source;

    /**
     * Returns null when both coordinates are exactly 0.0, so callers must check the result before
     * use. For example, longitude 0.0 with latitude 0.0 gives null, while longitude -87.6 with
     * latitude 0.0 still gives a Position. Both coordinates must be non-null, because the check
     * unboxes them. The driver ID, day, VINs, heading and source are left null by this path.
     */
    public static Position newPosition(Long vehicleId, Double longitude, Double latitude,
                                       Long timestamp, String state, double odometer, double engineHours) {
        if (latitude == 0.0d && longitude == 0.0d) {
            return null;
        }
        Position position = new Position();
        position.mVehicleId = vehicleId;
        // A live reading has no previous fix here, so the old location is zeroed and the distance
        // starts at 0.
        position.mLocationOld = new Double[]{0.0d, 0.0d};
        position.mLocationNew = new Double[]{longitude, latitude};
        position.mDistance = 0.0d;
        position.mDate = timestamp;
        // The US state starts as an empty string rather than null, the same default that
        // createFromDB uses when the stored state is missing.
        position.mUsState = "";
        position.mDriverState = state;
        // Every reading built here gets the NOT_STARTED name as its ELD status, whatever driver
        // state the caller passes.
        position.mEldStatus = EldStatus.NOT_STARTED.name();
        position.mOdometer = odometer;
        position.mEnginHours = engineHours;
        return position;
    }

    public Double[] getLocationNew() {
        return mLocationNew;
    }

    public Double getDistance() {
        return mDistance;
    }

    public Long getDate() {
        return mDate;
    }

    public String getDriverState() {
        return mDriverState;
    }

    public String getEldStatus() {
        return mEldStatus;
    }

    public Double getOdometer() {
        return mOdometer;
    }

    public String getUsState() {
        return mUsState;
    }

    public String getSource() {
        return source;
    }

    /**
     * Private, so code can only obtain instances through newPosition and createFromDB; Gson can
     * still use it through reflection when reading JSON.
     */
    private Position() {
    }

    public String getGeocodedLocation() {
        return geocodedLocation;
    }

    public void setGeocodedLocation(String location) {
        this.geocodedLocation = location;
    }

    public void setRoadName(String roadName) {
        this.roadName = roadName;
    }

    public String getHeading() {
        return heading;
    }

    /**
     * Copies a stored position into the network shape. The vehicle and driver IDs stay null when
     * those relations are missing, while every other value is copied as stored.
     */
    public static Position createFromDB(com.syrabex.gorillatrack.model.database.Position position) {
        Position newPos = new Position();
        if (position.getVehicle() != null)
            newPos.mVehicleId = position.getVehicle().getId();

        newPos.mLocationOld = new Double[]{
                position.getOldLongitude(), position.getOldLatitude()
        };
        newPos.mLocationNew = new Double[]{
                position.getNewLongitude(), position.getNewLatitude()
        };
        newPos.mDistance = position.getDistance();
        newPos.mDate = position.getTimestamp();
        String state = position.getState();
        // A null stored state becomes an empty string, so this path and newPosition send the same
        // default.
        newPos.mUsState = state == null ? "" : state;
        // The stored driver state must be non-null, since it is dereferenced without a check
        // before its network name is taken.
        newPos.mDriverState = position.getDriverState().getNetworkName();
        // A stored ELD status is sent through its toString; when none is stored, the NOT_STARTED
        // name is used instead.
        if (position.getEldStatus() != null) {
            newPos.mEldStatus = position.getEldStatus().toString();
        } else {
            newPos.mEldStatus = EldStatus.NOT_STARTED.name();
        }
        newPos.mOdometer = position.getmOdometer();
        newPos.mEnginHours = position.getmEngineHours();
        if (position.getDriver() != null)
            newPos.mDriverId = position.getDriver().getId();
        newPos.mDay = position.getDay();
        newPos.vinHardware = position.getVinHardware();
        newPos.vinVehicle = position.getVinVehicle();
        newPos.heading = position.getHeading();
        newPos.source = position.getSource();
        return newPos;
    }
}
