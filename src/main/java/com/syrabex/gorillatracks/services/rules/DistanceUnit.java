/*
 * Distance units with the strings used to store them and the labels shown for distance and speed.
 */
package com.syrabex.gorillatracks.services.rules;

public enum DistanceUnit {
    KM("KM"),
    MILES("MILE");

    private String value;

    DistanceUnit(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Only the exact string "KM" maps to KM; anything else, including null, "km" or "MILE",
     * becomes MILES.
     */
    public static DistanceUnit fromString(String s) {
        if (KM.getValue().equals(s)) {
            return KM;
        } else {
            return MILES;
        }
    }

    public String getDisplayUnit() {
        switch (this) {
            case KM:
                return "km";
            case MILES:
            default:
                return "miles";
        }
    }

    public String getSpeedDisplayUnit() {
        switch (this) {
            case KM:
                return "kmph";
            case MILES:
            default:
                return "mph";
        }
    }
}
