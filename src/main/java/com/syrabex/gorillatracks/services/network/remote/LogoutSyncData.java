/*
 * JSON body for logout; @SerializedName fixes the keys Gson writes. The constructor is the only
 * place values are set, and the private fields have no accessors here, so Gson reads them by
 * reflection.
 */
package com.syrabex.gorillatracks.services.network.remote;

import com.google.gson.annotations.SerializedName;

public class LogoutSyncData {
    @SerializedName("totalVehicleMiles")
    public Double mTotalVehicleMiles;

    @SerializedName("totalEngineHours")
    public Double mTotalEngineHours;

    @SerializedName("vnaMacAddress")
    public String mVnaMacAddress;

    @SerializedName("appType")
    private String mAppType;

    @SerializedName("osVersion")
    private String mOsVersion;

    @SerializedName("deviceId")
    private String mDeviceId;

    @SerializedName("activityType")
    private String mActivityType;

    @SerializedName("appVersion")
    private String appVersion;

    public LogoutSyncData(Double totalVehicleMiles, Double totalEngineHours, String vnaMacAddress, String appType,
                          String osVersion, String deviceId, String activityType) {
        // A negative reading is sent as null instead of a number, while zero passes; for example,
        // -1.0 engine hours becomes null, and 0.0 stays 0.0.
        if (totalEngineHours != null && totalEngineHours < 0) {
            totalEngineHours = null;
        }

        if (totalVehicleMiles != null && totalVehicleMiles < 0) {
            totalVehicleMiles = null;
        }

        mTotalVehicleMiles = totalVehicleMiles;
        mTotalEngineHours = totalEngineHours;
        mVnaMacAddress = vnaMacAddress;
        mAppType = appType;
        mOsVersion = osVersion;
        mDeviceId = deviceId;
        mActivityType = activityType;
        // Set to a fixed literal rather than a constructor argument, so every instance reports the
        // same app version.
        appVersion = "2.8.0";
    }
}
