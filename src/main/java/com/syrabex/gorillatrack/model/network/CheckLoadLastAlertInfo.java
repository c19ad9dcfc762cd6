/*
 * Wraps one string under the JSON key lastLoadAlertTime; the constructor and setter keep the value
 * as given, with no parsing or format check.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class CheckLoadLastAlertInfo {
    @SerializedName("lastLoadAlertTime")
    private String mLastAlertTime;

    public CheckLoadLastAlertInfo(String lastAlertTime) {
        this.mLastAlertTime = lastAlertTime;
    }

    public String getLastAlertTime() {
        return mLastAlertTime;
    }

    public void setLastAlertTime(String mLastAlertTime) {
        this.mLastAlertTime = mLastAlertTime;
    }
}
