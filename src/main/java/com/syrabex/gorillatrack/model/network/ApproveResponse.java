/*
 * Holds the answer's single link field; it stays null when the server sends none.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of POST pendingDailyLogs.
 */
public class ApproveResponse {

    @SerializedName("link")
    private String mLink;

    public String getLink() {
        return mLink;
    }
}
