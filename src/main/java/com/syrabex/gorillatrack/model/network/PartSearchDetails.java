/*
 * A search result for a part, with an id, name, count in inventory, company id and cost, filled by
 * Gson and exposed through getters and setters.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

/**
 * Every numeric field is a primitive, unlike the boxed id in PartDetails, so absent values read as
 * 0 rather than null.
 */
public class PartSearchDetails {

    // ID of json object
    @SerializedName("id")
    private long mId;

    // Name of part
    @SerializedName("partName")
    private String mPartName;

    // Number of parts in inventory
    @SerializedName("partsInInventory")
    private int mPartsInInventory;

    /**
     * The company is a primitive long, so a missing "company" key leaves it at 0.
     */
    @SerializedName("company")
    private long mCompany;

    @SerializedName("cost")
    private double mCost;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getPartName() {
        return mPartName;
    }

    public void setPartName(String partName) {
        mPartName = partName;
    }

    public int getPartsInInventory() {
        return mPartsInInventory;
    }

    public void setPartsInInventory(int partsInInventory) {
        mPartsInInventory = partsInInventory;
    }

    public long getCompany() {
        return mCompany;
    }

    public void setCompany(long company) {
        mCompany = company;
    }

    public double getCost() {
        return mCost;
    }

    public void setCost(double cost) {
        mCost = cost;
    }
}
