package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

/**
 * Answer of GET settings/additionalRules.
 */
public class AdditionalSettings {

    /**
     * Whether the oil-field exception may be offered; null when the key is absent.
     */
    @SerializedName("showOW")
    private Boolean mShowOW;

    public Boolean getShowOW() {
        return mShowOW;
    }
}
