package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of POST parts/add: status 200 when saved, 202 with a message to show otherwise.
 */
public class SavePartResponse {

    @SerializedName("status")
    private int mStatus;

    @SerializedName("message")
    private String mMessage;

    public int getStatus() {
        return mStatus;
    }

    public String getMessage() {
        return mMessage;
    }
}
