/*
 * Represents a vehicle that Gson sends or receives, including co-drivers, trailers, an iBeacon
 * UUID and a device type. createFromDB builds one from the database Vehicle of the same simple
 * name and copies only its core descriptive fields.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class Vehicle {

    @SerializedName("vehicleId")
    private Long mId;

    @SerializedName("name")
    private String mName;

    @SerializedName("type")
    private String mType;

    @SerializedName("vin")
    private String mVIN;

    @SerializedName("year")
    private Integer mYear;

    @SerializedName("make")
    private String mMake;

    @SerializedName("model")
    private String mModel;

    /**
     * Each co-driver is a full User object, which can carry its own vehicle.
     */
    @SerializedName("codrivers")
    private User[] mCoDrivers;

    @SerializedName("ibeacon_uuid")
    private String mIbeaconUuid;

    @SerializedName("trailers")
    private Trailer[] mTrailers;

    // Same key is used for all devices
    @SerializedName("hardwareDeviceKey")
    private int mHardwareDeviceKey = 7005;

    @SerializedName("deviceType")
    private String deviceType;

    @SerializedName("isDummyVehicle")
    private boolean isDummyVehicle;

    /**
     * Gson calls this no-argument constructor, so field initializers run and the hardware device
     * key stays 7005 when the JSON omits it.
     */
    public Vehicle() {

    }

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getType() {
        return mType;
    }

    public String getVIN() {
        return mVIN;
    }

    public Integer getYear() {
        return mYear;
    }

    public String getMake() {
        return mMake;
    }

    public String getModel() {
        return mModel;
    }

    public void setmTrailers(Trailer[] _mTrailers) {
        this.mTrailers = _mTrailers;
    }

    public Trailer[] getTrailers() {
        return mTrailers;
    }

    public User[] getCoDrivers() {
        return mCoDrivers;
    }

    public String getIbeaconUuid() {
        return mIbeaconUuid;
    }

    public void setIBeaconUUID(String _ibeaconUuid) {
        this.mIbeaconUuid = _ibeaconUuid;
    }

    public int getmHardwareDeviceKey() {
        return mHardwareDeviceKey;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * Copies only id, name, type, make, VIN, year and model. Co-drivers, trailers, the iBeacon
     * UUID and the device type stay null, and the dummy flag stays false. The database type must
     * be non-null, since name() is called on it, and the fully qualified parameter type keeps it
     * apart from this class.
     */
    public static Vehicle createFromDB(com.syrabex.gorillatrack.model.database.Vehicle vehicle) {
        Vehicle netVehicle = new Vehicle();
        netVehicle.mId = vehicle.getId();
        netVehicle.mName = vehicle.getName();
        netVehicle.mType = vehicle.getType().name();
        netVehicle.mMake = vehicle.getMake();
        netVehicle.mVIN = vehicle.getVIN();
        netVehicle.mYear = vehicle.getYear();
        netVehicle.mModel = vehicle.getModel();
        return netVehicle;
    }

    public boolean isDummyVehicle() {
        return isDummyVehicle;
    }

    public void setDummyVehicle(boolean dummyVehicle) {
        isDummyVehicle = dummyVehicle;
    }
}
