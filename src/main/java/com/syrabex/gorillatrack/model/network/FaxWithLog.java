/*
 * Request body that pairs a fax number with a daily log object, the log serialized under the key
 * "imcompleteDailyLog".
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class FaxWithLog {

    @SerializedName("fax")
    private String mFax;

    @SerializedName("imcompleteDailyLog")
    private DailyLog mDailyLog;

    public FaxWithLog(String fax, DailyLog dailyLog) {
        mFax = fax;
        mDailyLog = dailyLog;
    }
}
