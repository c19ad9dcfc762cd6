package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

/**
 * Element of GET vehicle/drivers/{vehicleId}[/{date}]: a driver of the vehicle.
 */
public class CoDriverResponse {

    @SerializedName("id")
    private int mId;

    @SerializedName("firstName")
    private String mFirstName;

    @SerializedName("lastName")
    private String mLastName;

    @SerializedName("email")
    private String mEmail;

    public int getId() {
        return mId;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public String getEmail() {
        return mEmail;
    }

    /**
     * The name, as shown in the co-driver picker.
     */
    @Override
    public String toString() {
        return mFirstName + " " + mLastName;
    }
}
