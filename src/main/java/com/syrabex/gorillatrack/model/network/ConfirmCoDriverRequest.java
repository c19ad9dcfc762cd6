/*
 * Carries the co-driver status, driver id and public vehicle id as strings. Each is set through
 * its own setter and never read back within the class.
 */
package com.syrabex.gorillatrack.model.network;

public class ConfirmCoDriverRequest {
    private String coDriverStatus;
    private String driverId;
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
