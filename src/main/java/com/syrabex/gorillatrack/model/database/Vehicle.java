package com.syrabex.gorillatrack.model.database;

import android.content.Context;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stored form of a vehicle; the id is the server's vehicle id. Its {@link Trailer}s point here
 * through their idVehicle column.
 */
@DatabaseTable(tableName = "vehicle")
public class Vehicle {

    /**
     * Preference file and key of the hardware device key (an InterfaceProtocol value) of the
     * vehicle the driver works with.
     */
    private static final String PREF_HARDWARE = "com.app.fleetlocate.PREF_HARDWARE";
    private static final String KEY_HARDWARE_DEVICE_KEY = "hardwareDeviceKey";
    /**
     * Value of InterfaceProtocol.NONE, read while no key was saved.
     */
    private static final int NO_HARDWARE_DEVICE_KEY = -1;

    @DatabaseField(columnName = "id", id = true)
    private Long mId;
    @DatabaseField(columnName = "name")
    private String mName;
    /**
     * VehicleType ordinal; see getType for out-of-range values.
     */
    @DatabaseField(columnName = "type")
    private Integer mType;
    @DatabaseField(columnName = "VIN")
    private String mVIN;
    @DatabaseField(columnName = "make")
    private String mMake;
    @DatabaseField(columnName = "model")
    private String mModel;
    @DatabaseField(columnName = "year")
    private Integer mYear;
    @DatabaseField(columnName = "hardwareDeviceKey")
    private Integer mHardwareDeviceKey;
    @DatabaseField(columnName = "deviceType")
    private String mDeviceType;
    @DatabaseField(columnName = "is_dummy_vehicle")
    private Boolean mIsDummyVehicle;
    // mechanic the vehicle is listed for; null for a driver's vehicle
    @DatabaseField(columnName = "idOwner", foreign = true)
    private User mOwner;

    @ForeignCollectionField(eager = true)
    ForeignCollection<Trailer> mTrailers;

    // no-arg constructor, needed by ORMLite; also used for rows that only hold an id
    public Vehicle() {
    }

    public Long getId() {
        return mId;
    }

    public void setmId(Long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    /**
     * Returns null when the stored ordinal is missing or outside VehicleType.
     */
    public VehicleType getType() {
        if (mType != null && mType >= 0 && mType < VehicleType.values().length) {
            return VehicleType.values()[mType];
        }
        return null;
    }

    public String getVIN() {
        return mVIN;
    }

    public String getMake() {
        return mMake;
    }

    public String getModel() {
        return mModel;
    }

    public Integer getYear() {
        return mYear;
    }

    public ForeignCollection<Trailer> getTrailers() {
        return mTrailers;
    }

    public void setmTrailers(ForeignCollection<Trailer> trailers) {
        mTrailers = trailers;
    }

    /**
     * Trailers whose inUse column is 1, or unset (the column default is 1). Empty, never null.
     */
    public Collection<Trailer> getTrailersInUse() {
        Collection<Trailer> result = new ArrayList<>();
        if (mTrailers != null) {
            for (Trailer trailer : mTrailers) {
                if (trailer.getInUse() == null || trailer.getInUse() == 1) {
                    result.add(trailer);
                }
            }
        }
        return result;
    }

    /**
     * The saved hardware device key, or -1 (InterfaceProtocol.NONE) when none was saved.
     */
    public static int getHardwareDeviceKey(Context context) {
        return context.getSharedPreferences(PREF_HARDWARE, Context.MODE_PRIVATE)
                .getInt(KEY_HARDWARE_DEVICE_KEY, NO_HARDWARE_DEVICE_KEY);
    }

    public static void saveHardwareKeyInPreference(Context context, int hardwareDeviceKey) {
        context.getSharedPreferences(PREF_HARDWARE, Context.MODE_PRIVATE).edit()
                .putInt(KEY_HARDWARE_DEVICE_KEY, hardwareDeviceKey).apply();
    }

    /**
     * Builds an unsaved row without an owner. The saved hardware device key is not changed here;
     * see saveHardwareKeyInPreference.
     */
    public static Vehicle createFromNetwork(com.syrabex.gorillatrack.model.network.Vehicle vehicle,
                                            Context context) {
        return createFromNetwork(vehicle, (User) null);
    }

    /**
     * Builds an unsaved row listed for the given owner. A type that names no VehicleType is
     * stored as OTHER; a missing type stays unset.
     */
    public static Vehicle createFromNetwork(com.syrabex.gorillatrack.model.network.Vehicle vehicle,
                                            User owner) {
        Vehicle result = new Vehicle();
        result.mId = vehicle.getId();
        result.mName = vehicle.getName();
        if (vehicle.getType() != null) {
            VehicleType type = VehicleType.OTHER;
            for (VehicleType value : VehicleType.values()) {
                if (value.name().equals(vehicle.getType())) {
                    type = value;
                }
            }
            result.mType = type.ordinal();
        }
        result.mVIN = vehicle.getVIN();
        result.mMake = vehicle.getMake();
        result.mModel = vehicle.getModel();
        result.mYear = vehicle.getYear();
        result.mHardwareDeviceKey = vehicle.getmHardwareDeviceKey();
        result.mDeviceType = vehicle.getDeviceType();
        result.mIsDummyVehicle = vehicle.isDummyVehicle();
        result.mOwner = owner;
        return result;
    }
}
