/*
 * A part with an id, name, ordered quantity and price, mapped to the same JSON keys as
 * InventoryItem.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class PartDetails {

    // ID of json object
    @SerializedName("id")
    private Long mId;

    // Name of ordered part
    @SerializedName("partName")
    private String mPartName;

    // Quantity of ordered parts
    @SerializedName("orderedQty")
    private int mPartQuantity;

    // Price of part
    @SerializedName("cost")
    private double mPartPrice;

    /**
     * The empty constructor lets Gson or a caller create an instance and fill it later. The
     * primitive quantity and price start at 0.
     */
    public PartDetails() {

    }

    /**
     * Stores the four arguments as given; a null id stays null.
     */
    public PartDetails(Long id, String partName, int partQuantity, double partPrice) {
        mId = id;
        mPartName = partName;
        mPartQuantity = partQuantity;
        mPartPrice = partPrice;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public String getPartName() {
        return mPartName;
    }

    public void setPartName(String partName) {
        mPartName = partName;
    }

    public int getPartQuantity() {
        return mPartQuantity;
    }

    public void setPartQuantity(int partQuantity) {
        mPartQuantity = partQuantity;
    }

    public double getPartPrice() {
        return mPartPrice;
    }

    public void setPartPrice(double partPrice) {
        mPartPrice = partPrice;
    }
}
