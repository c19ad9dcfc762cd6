/*
 * Network form of a fuel entry, built from the database FuelInfo so it can be sent as JSON.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class FuelInfo {

    @SerializedName("cost")
    private Double mPrice;

    @SerializedName("amount")
    private Double mFuelAmount;

    @SerializedName("odometr")
    private Double mOdometer;

    @SerializedName("jurisdiction")
    private String mJurisdictionCode;

    /**
     * Copies cost, odometer, amount and jurisdiction code one field at a time, so the database
     * object must be non-null. The odometer goes out under the key "odometr".
     */
    public static FuelInfo createFromDB(com.syrabex.gorillatrack.model.database.FuelInfo fuelInfo) {
        FuelInfo res = new FuelInfo();
        res.mPrice = fuelInfo.getCost();
        res.mOdometer = fuelInfo.getOdometer();
        res.mFuelAmount = fuelInfo.getFuelAmount();
        res.mJurisdictionCode = fuelInfo.getJurisdictionCode();
        return res;
    }
}
