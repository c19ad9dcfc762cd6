/*
 * Pairs one driver status with a list of positions under the keys driverStatus and coordinates,
 * and can add an odometer distance.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CoordinateStatus {
    /**
     * The list is stored as passed, not copied, so the caller's later changes to it show through
     * getPositions.
     */
    public CoordinateStatus(DriverStatus driverStatus, List<Position> positions) {
        this.mDriverStatus = driverStatus;
        this.mPositions = positions;
    }

    @SerializedName("driverStatus")
    private DriverStatus mDriverStatus;

    @SerializedName("coordinates")
    private List<Position> mPositions;

    /**
     * Left null by the constructor and given a value only through setOdometerDistance; it has no
     * getter.
     */
    @SerializedName("odometerDistance")
    private Double odometerDistance;

    public DriverStatus getDriverStatus() {
        return mDriverStatus;
    }

    public void setDriverStatus(DriverStatus driverStatus) {
        this.mDriverStatus = driverStatus;
    }

    public List<Position> getPositions() {
        return mPositions;
    }

    public void setPositions(List<Position> positions) {
        this.mPositions = positions;
    }

    public void setOdometerDistance(Double odometerDistance) {
        this.odometerDistance = odometerDistance;
    }
}
