/*
 * Debug message payload that ties a text message to a user id and a vehicle id, serialized under
 * the keys userId, vehicleId and message.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class GSDebug {

    @SerializedName("userId")
    private Long mUserId;

    @SerializedName("vehicleId")
    private Long mVehicleId;

    @SerializedName("message")
    private String mMessage;

    public GSDebug(Long userId, Long vehicleId, String message) {
        mUserId = userId;
        mVehicleId = vehicleId;
        mMessage = message;
    }

    /**
     * Static factory that only forwards to the constructor. Null ids are stored unchanged.
     */
    public static GSDebug create(Long userId, Long vehicleId, String message) {
        return new GSDebug(userId, vehicleId, message);
    }

    /**
     * The getters and setters below read and write the fields directly, with no checks.
     */
    public Long getUserId() {
        return mUserId;
    }

    public void setUserId(Long userId) {
        mUserId = userId;
    }

    public Long getVehicleId() {
        return mVehicleId;
    }

    public void setVehicleId(Long vehicleId) {
        mVehicleId = vehicleId;
    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String message) {
        mMessage = message;
    }
}
