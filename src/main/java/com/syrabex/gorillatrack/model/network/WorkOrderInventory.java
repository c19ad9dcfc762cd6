/*
 * Pairs a work order id, carried under the JSON key "workorderId", with the list of inventory
 * items for that order. The getters and setters pass the list through as it is.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class WorkOrderInventory {

    @SerializedName("workorderId")
    private Long mId;

    @SerializedName("parts")
    private List<InventoryItem> mParts;

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    public List<InventoryItem> getParts() {
        return mParts;
    }

    public void setParts(List<InventoryItem> parts) {
        mParts = parts;
    }
}
