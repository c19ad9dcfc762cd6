/*
 * Driver duty statuses, with conversion to and from the server's upper-case names and a fixed tab
 * position for each status.
 */
package com.syrabex.gorillatrack.model.database;

public enum DriverState {
    OnDuty,
    Driving,
    SleepingBerth,
    OffDuty;

    /**
     * Matches constant names case-insensitively first, so "DRIVING" hits Driving in the loop, and
     * then the underscored network spellings. Any other text, including null, falls back to
     * OffDuty instead of failing.
     */
    public static DriverState fromString(String name) {
        for(DriverState state : DriverState.values()) {
            if(state.toString().equalsIgnoreCase(name))
                return state;
        }
        if("ON_DUTY".equalsIgnoreCase(name))
            return OnDuty;
        if("OFF_DUTY".equalsIgnoreCase(name))
            return OffDuty;
        if("SLEEPER_BERTH".equalsIgnoreCase(name))
            return SleepingBerth;
        return OffDuty;
    }
    public String getNetworkName()
    {
        switch (this)
        {
            case OnDuty:
                return "ON_DUTY";
            case Driving:
                return "DRIVING";
            case SleepingBerth:
                return "SLEEPER_BERTH";
            case OffDuty:
                return "OFF_DUTY";
        }
        return null;
    }

    /**
     * Tab order is Driving 0, OnDuty 1, OffDuty 2 and SleepingBerth 3.
     */
    public static int getTabByIndex(DriverState stateCode) {
        switch (stateCode){
            case OnDuty:

                return 1;
            case OffDuty:

                return 2;
            case Driving:

                return 0;
            case SleepingBerth:

                return 3;
            default:

                return -1;
        }
    }

}
