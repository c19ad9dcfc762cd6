package com.syrabex.gorillatrack.model.eld;

/**
 * ELD value a malfunction event is about.
 */
public enum EldMalfunctionTarget {
    ENGINE,
    SPEED,
    ODOMETER,
    ENGINE_HOURS
}
