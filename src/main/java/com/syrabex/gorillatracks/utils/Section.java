/*
 * Lists vehicle sections, each carrying a readable label returned by getValue.
 */
package com.syrabex.gorillatracks.utils;

public enum Section {

    FRONT("Front"),
    CURBSIDE_FRONT_AXLE("Curbside Front Axle"),
    CURBSIDE_REAR_AXLE("Curbside Rear Axle"),
    TRAILER("Trailer"),
    REAR("Rear"),
    DRIVER_REAR_AXLE("Driver Rear Axle"),
    DRIVER_FRONT_AXLE("Driver Front Axle"),
    CAB("Cab");

    /**
     * Label text set once by the constructor, e.g. "Driver Rear Axle".
     */
    private String mValue;

    Section(String value) {
        mValue = value;
    }

    public String getValue() {
        return mValue;
    }
}
