/*
 * Pairs an odometer offset value with a vehicle id for JSON, under the keys offsetValue and
 * vehicleId.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class OdometerOffset {

    @SerializedName("offsetValue")
    private Double offsetValue;

    @SerializedName("vehicleId")
    private Long vehicleId;

    /**
     * Both values are boxed and stored as given, so either may be null.
     */
    public OdometerOffset(Double offsetValue, Long vehicleId) {
        this.offsetValue = offsetValue;
        this.vehicleId = vehicleId;
    }

    public Double getOffsetValue() {
        return offsetValue;
    }

    public void setOffsetValue(Double offsetValue) {
        this.offsetValue = offsetValue;
    }

    public Long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
    }
}
