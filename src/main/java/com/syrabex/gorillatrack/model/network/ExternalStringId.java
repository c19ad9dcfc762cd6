/*
 * Wraps a single string identifier read from the JSON key "id".
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class ExternalStringId {
    @SerializedName("id")
    private String mId;

    public String getExternalId() {
        return mId;
    }

}
