/*
 * Carries an app rating both ways: built from its three values to send, or filled by Gson on
 * receipt; the rating itself has no getter.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST rating and answer of GET rating/{appType}.
 */
public class AppRatingDetails {

    @SerializedName("appVersion")
    private String mAppVersion;

    /**
     * Primitive int, so an absent rating reads as 0.
     */
    @SerializedName("rating")
    private int mRating;

    @SerializedName("appType")
    private String mAppType;

    public AppRatingDetails(String appVersion, int rating, String appType) {
        mAppVersion = appVersion;
        mRating = rating;
        mAppType = appType;
    }

    public String getAppType() {
        return mAppType;
    }

    public String getAppVersion() {
        return mAppVersion;
    }
}
