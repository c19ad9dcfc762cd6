/*
 * Network form of a trailer record. Gson fills it from search results, or createFromDB copies it
 * from the stored database Trailer. There are no setters, so only those two paths assign the
 * fields.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class Trailer {

    /**
     * Defaults to -1 when the JSON lacks vehicleIdPub, because Gson runs field initializers when
     * it creates the object through the implicit no-arg constructor.
     */
    @SerializedName("vehicleIdPub")
    private Integer mVehiclePublicId = -1;

    @SerializedName("trailerId")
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

    public Integer getVehiclePublicId() {
        return mVehiclePublicId;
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

    /**
     * Copies each stored value across one to one; the stored vehicle public ID replaces the -1
     * default.
     */
    public static Trailer createFromDB(com.syrabex.gorillatrack.model.database.Trailer trailer) {
        Trailer trl = new Trailer();
        trl.mId = trailer.getId();
        trl.mName = trailer.getName();
        // The stored trailer type must be non-null; it is sent by its enum name.
        trl.mType = trailer.getType().name();
        trl.mMake = trailer.getMake();
        trl.mVIN = trailer.getVIN();
        trl.mYear = trailer.getYear();
        trl.mModel = trailer.getModel();
        trl.mVehiclePublicId = trailer.getVehiclePublicId();
        return trl;
    }
}
