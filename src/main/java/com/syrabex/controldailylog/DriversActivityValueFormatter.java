package com.syrabex.controldailylog;

import com.syrabex.gorillatrack.model.database.DriverState;

/**
 * Y-axis labels of the daily log chart. A state is drawn at its ordinal + 1 (on duty 1, driving 2,
 * sleeper 3, off duty 4); level 0 is oil field waiting. Other values get no label.
 */
public class DriversActivityValueFormatter {

    public String getFormattedValue(float value) {
        int level = Math.round(value);
        if (Math.abs(value - level) > 0.01f) {
            return "";
        }
        if (level == 0) {
            return "OW";
        }
        if (level < 1 || level > DriverState.values().length) {
            return "";
        }
        switch (DriverState.values()[level - 1]) {
            case OnDuty:
                return "ON";
            case Driving:
                return "D";
            case SleepingBerth:
                return "SB";
            default:
                return "OFF";
        }
    }
}
