/*
 * Trailer types; Trailer stores their ordinal, so order matters.
 */
package com.syrabex.gorillatrack.model.database;

/**
 * Possible trailer types.
 */
public enum TrailerType {
    FLATBED,
    DRY_VAN,
    REEFER,
    TANKER,
    DUMP,
    VACUUM,
    PNEUMATIC,
    OTHER,
}
