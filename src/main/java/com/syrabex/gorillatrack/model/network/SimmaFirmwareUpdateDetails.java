/*
 * Maps a firmware update check response to an integer id and the prime8FirmwareUpdateNeeded flag.
 * When the JSON omits them, they keep their defaults of 0 and false. Plain getters and setters
 * expose both values.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class SimmaFirmwareUpdateDetails {
    @SerializedName("id")
    private int mId;
    @SerializedName("prime8FirmwareUpdateNeeded")
    private boolean mIsFirmwareUpdateNeeded;

    public int getmId() {
        return mId;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public boolean ismIsFirmwareUpdateNeeded() {
        return mIsFirmwareUpdateNeeded;
    }

    public void setmIsFirmwareUpdateNeeded(boolean mIsFirmwareUpdateNeeded) {
        this.mIsFirmwareUpdateNeeded = mIsFirmwareUpdateNeeded;
    }
}
