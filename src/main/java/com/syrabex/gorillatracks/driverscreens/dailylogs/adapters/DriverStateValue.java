/*
 * Maps the three driver states the daily log adapters deal with to an integer code and a display
 * label, and back. The codes are 0, 3 and 1, so they differ from the constants' ordinals and must
 * be read through getValue.
 */
package com.syrabex.gorillatracks.driverscreens.dailylogs.adapters;

import com.syrabex.gorillatrack.model.database.DriverState;

public enum DriverStateValue {

    YM(0),
    PC(3),
    DRIVING(1),;

    int mValue;

    DriverStateValue(int value) {
        this.mValue = value;
    }

    public int getValue() {
        return mValue;
    }

    public String getDisplayTitle() {
        switch (this) {
            case YM:
                return "On Duty - YM";
            case PC:
                return "Off Duty - PC";
            case DRIVING:
                return "Driving";
        }
        return "";
    }

    /**
     * A null argument throws NullPointerException in the switch; any DriverState not listed
     * returns null.
     */
    public static DriverStateValue getStateValueFromDriverState(DriverState driverState) {
        switch (driverState) {
            case OnDuty:
                return YM;
            case OffDuty:
                return PC;
            case Driving:
                return DRIVING;
        }
        // Reached for any DriverState other than the three handled.
        return null;
    }

    /**
     * Inverse of getValue: 3 gives PC, while an unknown code such as 2 returns null.
     */
    public static DriverStateValue getDriverStateValueFromValue(int value) {
        switch (value) {
            case 0:
                return YM;
            case 3:
                return PC;
            case 1:
                return DRIVING;
        }
        return null;
    }
}
