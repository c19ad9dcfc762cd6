/*
 * Describes one firmware build read from JSON: its id, device type, integer version, file name and
 * file path. Each field has a matching getter and setter that do no checking. Any value passes
 * through unchanged, including null strings, or a zero id and version when the JSON leaves them
 * out.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class SimmaFirmwareVersionInfo {
    @SerializedName("id")
    private int mId;
    @SerializedName("deviceType")
    private String mDeviceType;
    @SerializedName("version")
    private int mVersion;
    @SerializedName("fileName")
    private String mFileName;
    @SerializedName("filePath")
    private String mFilePath;

    public int getId() {
        return mId;
    }

    public void setId(int mId) {
        this.mId = mId;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(String mDeviceType) {
        this.mDeviceType = mDeviceType;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int mVersion) {
        this.mVersion = mVersion;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public void setFilePath(String mFilePath) {
        this.mFilePath = mFilePath;
    }
}
