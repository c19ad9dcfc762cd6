/*
 * Vehicle categories; getAllVehicleTypes returns the constant names in declaration order as a new
 * list each time.
 */
package com.syrabex.gorillatracks.services.rules;

import java.util.ArrayList;
import java.util.List;

public enum VehicleType {
    Property,
    Passenger,
    OilAndGas;

    public static List<String> getAllVehicleTypes() {

        List<String> mVehicleTypes = new ArrayList<>();

        for (VehicleType vehicleType : VehicleType.values()) {
            mVehicleTypes.add(vehicleType.name());
        }

        return mVehicleTypes;
    }
}
