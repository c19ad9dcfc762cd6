package com.syrabex.gorillatracks.driverscreens.driving.dilaogs;

import com.syrabex.gorillatrack.model.database.DriverState;

/**
 * Qualifier attached to a driver state when a log entry is made.
 */
public enum DriverStateModifier {
    NONE,
    DRIVING_YARD_MOVES,
    DRIVING_PERSONAL_USE,
    ENGINE_ON_PERSONAL_USE,
    OIL_FIELD_EXEMPTION,
    OFF_DUTY_BOTH,
    ADVERSE_DRIVING_CONDITION,
    NON_DOT_TRIP,
    AG_EXEMPTION,

    ;

    /**
     * Maps a duty state to its special-case modifier; SleepingBerth and any other state get
     * NONE. A null state throws NullPointerException at the switch.
     */
    public static DriverStateModifier getModifier(DriverState driverState) {
        switch (driverState) {
            case OnDuty:
                return DRIVING_YARD_MOVES;
            case OffDuty:
                return OFF_DUTY_BOTH;
            case Driving:
                return ADVERSE_DRIVING_CONDITION;
            case SleepingBerth:
            default:
                return NONE;
        }
    }


}
