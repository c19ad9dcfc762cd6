/*
 * Maps vehicle and trailer type values to drawable resource ids for their icons with one fixed
 * switch per enum. A null argument makes the switch throw a NullPointerException.
 */
package com.syrabex.gorillatracks.utils;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.TrailerType;
import com.syrabex.gorillatrack.model.database.VehicleType;

public class EnumIconMatcher {
    /**
     * BOBTAIL shares the day-cab icon with TRACTOR_DAY_CAB; any constant without its own case gets
     * other_truck.
     */
    public static int getIconForVehicleType(VehicleType vehicleType) {
        switch (vehicleType) {
            case BOBTAIL:
            case TRACTOR_DAY_CAB:
                return R.drawable.day_cab_truck;
            case BOX_TRUCK:
                return R.drawable.box_truck;
            case PICKUP:
                return R.drawable.pickup;
            case PRIVATE_PASSENGER:
                return R.drawable.private_passenger;
            case STRAIGHT_TRUCK:
                return R.drawable.straight_truck;
            case TRACTOR_SLEEPER:
                return R.drawable.sleeper_truck;
            case VACUUM:
                return R.drawable.vacuum_truck;
            case VAN:
                return R.drawable.van;
            default:
                return R.drawable.other_truck;
        }
    }

    /**
     * TrailerType.VACUUM is separate from the vehicle constant of that name and has its own icon;
     * any constant without its own case gets other_trailer.
     */
    public static int getIconForTrailer(TrailerType trailerType) {
        switch (trailerType) {
            case FLATBED:
                return R.drawable.flatbed_trailer;
            case DRY_VAN:
                return R.drawable.dry_van_trailer;
            case REEFER:
                return R.drawable.reefer_trailer;
            case TANKER:
                return R.drawable.tanker_trailer;
            case DUMP:
                return R.drawable.dump_trailer;
            case VACUUM:
                return R.drawable.vacuum_trailer;
            case PNEUMATIC:
                return R.drawable.pneumatic_trailer;
            default:
                return R.drawable.other_trailer;
        }
    }
}
