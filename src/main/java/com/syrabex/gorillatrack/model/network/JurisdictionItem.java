/*
 * A jurisdiction entry with a key, display name and code, filled by Gson and read and written
 * through plain getters and setters.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class JurisdictionItem {
    // Jurisdiction key
    @SerializedName("key")
    private String mKey;
    // Jurisdiction display name
    @SerializedName("displayName")
    private String mDisplayName;
    // Jurisdiction code
    @SerializedName("code")
    private String mCode;

    /**
     * Lets instances be created empty and then filled by the setters or by Gson.
     */
    public JurisdictionItem() {
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String mKey) {
        this.mKey = mKey;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDisplayName(String mDisplayName) {
        this.mDisplayName = mDisplayName;
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String mCode) {
        this.mCode = mCode;
    }
}
