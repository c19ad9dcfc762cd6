/*
 * Maps a trailer attached to a Vehicle into the trailer table, keyed by the server's id rather
 * than a generated one. createFromNetwork copies the network trailer, converts its type name into
 * a TrailerType ordinal and links the trailer to the given vehicle; getType reverses that
 * conversion. Only the in-use flag and the public vehicle id can change after creation.
 */
package com.syrabex.gorillatrack.model.database;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Describes {@link Trailer} object inside data base. Such objects belongs to some
 * {@link Vehicle}.
 */
@DatabaseTable(tableName = "trailer")
public class Trailer {
    public static final String TRAILER_IN_USE = "inUse";
    public static final String TRAILER_PUBLIC_ID = "vehiclePublicId";

    @DatabaseField(columnName = "id", id = true)
    private Long mId;
    @DatabaseField(columnName = "name")
    private String mName;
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
    @DatabaseField(columnName = "idVehicle", foreign = true)
    private Vehicle mVehicle;
    /**
     * The table definition gives this column a default of 1, and createFromNetwork does not set
     * the field.
     */
    @DatabaseField(columnName = TRAILER_IN_USE, defaultValue = "1")
    private Integer mInUse;
    /**
     * Initialised to -1 to match the column default; createFromNetwork overwrites it with the
     * server's value.
     */
    @DatabaseField(columnName = TRAILER_PUBLIC_ID, defaultValue = "-1")
    private Integer mVehiclePublicId = -1;

    public Long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public TrailerType getType() {
        // A null or out-of-range ordinal yields null; for example, 8 or higher, since TrailerType
        // has eight constants numbered 0 to 7.
        if (mType != null && mType >= 0 && mType < TrailerType.values().length) {
            return TrailerType.values()[mType];
        }
        return null;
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

    public Vehicle getVehicle() {
        return mVehicle;
    }

    public Integer getInUse() {
        return mInUse;
    }

    public void setInUse(Integer isChecked) {
        mInUse = isChecked;
    }

    public Integer getVehiclePublicId() {
        return mVehiclePublicId;
    }

    public void setVehiclePublicId(Integer vehiclePublicId) {
        mVehiclePublicId = vehiclePublicId;
    }

    public static Trailer createFromNetwork(
            com.syrabex.gorillatrack.model.network.Trailer trailer,Vehicle vehicle) {

        Trailer result = new Trailer();
        result.mId = trailer.getId();
        result.mName = trailer.getName();
        // valueOf requires the exact constant name; for example, "DRY_VAN" stores 1. An unknown
        // name throws IllegalArgumentException, and a null name throws NullPointerException.
        result.mType = TrailerType.valueOf(trailer.getType()).ordinal();
        result.mMake = trailer.getMake();
        result.mVIN = trailer.getVIN();
        result.mYear = trailer.getYear();
        result.mModel = trailer.getModel();
        result.mVehicle = vehicle;
        result.mVehiclePublicId = trailer.getVehiclePublicId();

        return result;
    }
}
