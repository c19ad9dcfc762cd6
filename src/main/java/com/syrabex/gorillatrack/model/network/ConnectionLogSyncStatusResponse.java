/*
 * Three public fields receive the data, message and status keys; status is an int and defaults to
 * 0.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class ConnectionLogSyncStatusResponse {
    @SerializedName("data")
    public String data;

    @SerializedName("message")
    public String message;

    @SerializedName("status")
    public int status;
}
