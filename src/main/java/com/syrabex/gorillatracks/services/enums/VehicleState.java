/*
 * Maps vehicle states to the integer codes 1 and 2 and back; getVehicleState turns any other code,
 * such as 0, into HAS_VEHICLE.
 */
package com.syrabex.gorillatracks.services.enums;

public enum VehicleState {
    HAS_VEHICLE(1),
    NON_VEHICLE(2);

    private int mVehicleStateValue;

    VehicleState(int vehicleStateValue) {
        mVehicleStateValue = vehicleStateValue;
    }

    public static VehicleState getVehicleState(int vehicleStateValue) {
        switch (vehicleStateValue) {
            case 1:
                return HAS_VEHICLE;
            case 2:
                return NON_VEHICLE;
            default:
                return HAS_VEHICLE;
        }
    }

    public int getValue() {
        return mVehicleStateValue;
    }
}
