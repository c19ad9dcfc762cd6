package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of GET chat/isChatEnabled. The status is numeric text, "255" meaning disabled; the value
 * is the text shown then.
 */
public class ChatServiceStatus {

    @SerializedName("status")
    private String mStatus;

    @SerializedName("value")
    private String mValue;

    public String getStatus() {
        return mStatus;
    }

    public String getValue() {
        return mValue;
    }
}
