/*
 * Response record for one day of a driver and vehicle. It holds the original and server-side
 * names, the server's response text and message, an update date and a dtcmType code. Gson fills
 * the fields from the annotated keys, and the getters and setters only read and write them.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class FmscaLastDateResponse {

    /**
     * A boxed Long, so an absent driverId stays null rather than becoming 0.
     */
    @SerializedName("driverId")
    private Long mDriverId;

    @SerializedName("vehicleId")
    private Long mVehicleId;

    @SerializedName("day")
    private String mDay;

    @SerializedName("originalName")
    private String mOriginalName;

    @SerializedName("serverName")
    private String mServerName;

    @SerializedName("response")
    private String mResponse;

    @SerializedName("responseMessage")
    private String mResponseMessage;

    @SerializedName("updateDate")
    private String mUpdateDate;

    /**
     * A primitive int, so a missing dtcmType reads as 0 and cannot be told apart from an explicit
     * 0.
     */
    @SerializedName("dtcmType")
    private int mDtcmType;

    public Long getDriverId() {
        return mDriverId;
    }

    public void setDriverId(Long driverId) {
        this.mDriverId = driverId;
    }

    public Long getVehicleId() {
        return mVehicleId;
    }

    public void setVehicleId(Long vehicleId) {
        this.mVehicleId = vehicleId;
    }

    public String getDay() {
        return mDay;
    }

    public void setDay(String day) {
        this.mDay = day;
    }

    public String getOriginalName() {
        return mOriginalName;
    }

    public void setOriginalName(String originalName) {
        this.mOriginalName = originalName;
    }

    public String getServerName() {
        return mServerName;
    }

    public void setServerName(String serverName) {
        this.mServerName = serverName;
    }

    public String getResponse() {
        return mResponse;
    }

    public void setResponse(String response) {
        this.mResponse = response;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.mResponseMessage = responseMessage;
    }

    public String getUpdateDate() {
        return mUpdateDate;
    }

    /**
     * Setter for the value read from "updateDate". Its name keeps the m prefix, unlike the other
     * setters.
     */
    public void setmUpdateDate(String updateDate) {
        this.mUpdateDate = updateDate;
    }

    public int getDtcmType() {
        return mDtcmType;
    }

    public void setDtcmType(int dtcmType) {
        this.mDtcmType = dtcmType;
    }
}
