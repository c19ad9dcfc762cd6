/*
 * Firmware information mapped from JSON by Gson: an id, a flag saying an update is needed, an
 * updated date, a version and a name. Each has its own getter and setter.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class FirmwareDetails {

    /**
     * A primitive int, so a response without "id" leaves it at 0.
     */
    @SerializedName("id")
    private int mId;
    /**
     * Read from the key "isfirmwareUpdateNeeded". Gson matches keys exactly, including case, so
     * any other spelling leaves the flag at false.
     */
    @SerializedName("isfirmwareUpdateNeeded")
    private boolean mIsFirmwareUpdateNeeded;
    /**
     * Kept as the raw string from the server; no date parsing happens here.
     */
    @SerializedName("updatedDate")
    private String mUpdatedDate;
    @SerializedName("firmwareVersion")
    private String mFirmwareVersion;
    @SerializedName("firmwareName")
    private String mFirmwareName;

    public int getmId() {
        return mId;
    }

    public void setmId(int mId) {
        this.mId = mId;
    }

    public boolean isFirmwareUpdateNeeded() {
        return mIsFirmwareUpdateNeeded;
    }

    public void setIsFirmwareUpdateNeeded(boolean isFirmwareUpdateNeeded) {
        this.mIsFirmwareUpdateNeeded = isFirmwareUpdateNeeded;
    }

    public String getUpdatedDate() {
        return mUpdatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.mUpdatedDate = updatedDate;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.mFirmwareVersion = firmwareVersion;
    }

    public String getFirmwareName() {
        return mFirmwareName;
    }

    public void setFirmwareName(String firmwareName) {
        this.mFirmwareName = firmwareName;
    }
}
