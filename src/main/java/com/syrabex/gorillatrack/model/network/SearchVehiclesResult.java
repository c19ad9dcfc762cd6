/*
 * Holds a vehicle search response as Gson reads it, pairing the reported count with the array of
 * Vehicle records.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class SearchVehiclesResult {
    @SerializedName("count")
    private int mCount;

    @SerializedName("vehicles")
    private Vehicle[] mVehicles;

    public Vehicle[] getVehicles() {
        return mVehicles;
    }

    public int getCount() {
        return mCount;
    }
}
