package com.syrabex.gorillatrack.model.database;

/**
 * Possible vehicle types; the server sends them by name.
 */
public enum VehicleType {
    /**
     * Vehicle stores these by ordinal, so reordering or inserting constants remaps saved rows.
     */
    BOBTAIL,
    TRACTOR_DAY_CAB,
    BOX_TRUCK,
    PICKUP,
    PRIVATE_PASSENGER,
    STRAIGHT_TRUCK,
    TRACTOR_SLEEPER,
    VACUUM,
    VAN,
    OTHER,
}
