/*
 * Carries the date an ELD was last used and the user it belongs to, each set through its setter
 * before sending.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

/**
 * Body of POST updateEldUsedDate.
 */
public class EldUsedLastDate {

    @SerializedName("lastEldUsedDate")
    private String mLastEldUsedDate;

    /**
     * Boxed Long, so it stays null until setUserId is called.
     */
    @SerializedName("userId")
    private Long mUserId;

    public String getLastEldUsedDate() {
        return mLastEldUsedDate;
    }

    public void setLastEldUsedDate(String lastEldUsedDate) {
        mLastEldUsedDate = lastEldUsedDate;
    }

    public void setUserId(Long userId) {
        mUserId = userId;
    }
}
