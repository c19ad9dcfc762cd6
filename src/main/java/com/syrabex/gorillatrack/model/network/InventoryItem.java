/*
 * An ordered part line with an id, ordered quantity, part name and cost, built by its constructor
 * and serialized with Gson.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class InventoryItem {

    // ID of json object
    @SerializedName("id")
    private Long mId;

    // Number of parts
    @SerializedName("orderedQty")
    private int mQuantity;

    // Name of ordered part
    @SerializedName("partName")
    private String mPartName;

    // Price of part
    @SerializedName("cost")
    private double mPartPrice;

    /**
     * The arguments go straight into the fields. The cost argument becomes the part price, which
     * is sent under the key "cost".
     */
    public InventoryItem(Long id, int quantity, String partName, double cost) {
        mId = id;
        mQuantity = quantity;
        mPartName = partName;
        mPartPrice = cost;
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public int getQuantity() {
        return mQuantity;
    }

    public void setQuantity(int quantity) {
        mQuantity = quantity;
    }

    public String getPartName() {
        return mPartName;
    }

    public void setPartName(String partName) {
        mPartName = partName;
    }

    public double getPartPrice() {
        return mPartPrice;
    }

    /**
     * Setter for the value sent as "cost". Its name keeps the m prefix, unlike getPartPrice.
     */
    public void setmPartPrice(double partPrice) {
        mPartPrice = partPrice;
    }
}
