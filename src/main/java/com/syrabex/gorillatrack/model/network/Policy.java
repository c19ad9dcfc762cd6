/*
 * Holds one policy document record as Gson reads it from the JSON keys type, link, signed and id.
 * It has no setters, so only deserialization fills these fields, and callers can only read them.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class Policy {

    @SerializedName("type")
    private DocType mType;

    @SerializedName("link")
    private String mLink;

    @SerializedName("signed")
    private boolean mSigned;

    @SerializedName("id")
    private String mId;

    public String getLink() {
        return mLink;
    }

    public boolean isSigned() {
        return mSigned;
    }

    public String getId() {
        return mId;
    }

    public DocType getType() {
        return mType;
    }
}
