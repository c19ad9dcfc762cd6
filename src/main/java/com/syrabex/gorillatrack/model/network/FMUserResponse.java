/*
 * Holds a numeric status read from the JSON key "status". The boxed Long stays null when the key
 * is absent.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class FMUserResponse {

    @SerializedName("status")
    private Long mStatus;

    public Long getStatus() {
        return mStatus;
    }

    public void setStatus(Long status) {
        this.mStatus = status;
    }
}
