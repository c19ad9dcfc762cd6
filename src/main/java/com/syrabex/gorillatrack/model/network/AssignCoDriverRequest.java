/*
 * Holds the driver id, co-driver status and public vehicle id as strings; each is filled only
 * through its setter, and no getter reads it back.
 */
package com.syrabex.gorillatrack.model.network;

public class AssignCoDriverRequest {
    private String driverId;
    private String coDriverStatus;
    private String vehicleIdPub;

    public void setDriverId(String driverId) {
        this.driverId = driverId;
    }

    public void setCoDriverStatus(String coDriverStatus) {
        this.coDriverStatus = coDriverStatus;
    }

    public void setVehicleIdPub(String vehicleIdPub) {
        this.vehicleIdPub = vehicleIdPub;
    }
}
