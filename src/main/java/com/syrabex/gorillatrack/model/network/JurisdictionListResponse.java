package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Answer of GET v1/states: jurisdictions grouped under a key (e.g. country).
 */
public class JurisdictionListResponse {

    @SerializedName("data")
    private Map<String, List<JurisdictionItem>> mData;

    public Map<String, List<JurisdictionItem>> getData() {
        return mData;
    }
}
