/*
 * Parsed by name with valueOf in EldEvent, so renaming a constant breaks parsing.
 */
package com.syrabex.gorillatrack.model.eld;

public enum EldMalfunctionType {
    NO_MALFUNCTION,
    DELAY_IN_DATA,
    NO_DATA
}
