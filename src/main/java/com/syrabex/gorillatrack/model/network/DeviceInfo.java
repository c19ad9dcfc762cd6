/*
 * Describes the device, the app and the activity that caused the sync in one immutable body; the
 * constructor sets all six values and Gson reads them under the SerializedName keys.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST activity/sync: the device and the event that caused the call.
 */
public class DeviceInfo {

    @SerializedName("deviceType")
    private String mDeviceType;

    @SerializedName("osVersion")
    private String mOsVersion;

    @SerializedName("firebaseId")
    private String mFirebaseId;

    @SerializedName("appVersion")
    private String mAppVersion;

    @SerializedName("activityType")
    private String mActivityType;

    @SerializedName("pushToken")
    private String mPushToken;

    /**
     * All six arguments are strings, so swapping two still compiles; keep the order deviceType,
     * osVersion, firebaseId, appVersion, activityType, pushToken.
     */
    public DeviceInfo(String deviceType, String osVersion, String firebaseId, String appVersion,
                      String activityType, String pushToken) {
        mDeviceType = deviceType;
        mOsVersion = osVersion;
        mFirebaseId = firebaseId;
        mAppVersion = appVersion;
        mActivityType = activityType;
        mPushToken = pushToken;
    }
}
