/*
 * Inspection kinds stored by ordinal; fromString matches names case-insensitively and throws
 * RuntimeException for any unknown name, including null.
 */
package com.syrabex.gorillatrack.model.database;

public enum InspectionType {
    DVIR,
    DOT,
    ADHOC;

    public static InspectionType fromString(String name) {
        for (InspectionType type : InspectionType.values())
            if (type.toString().equalsIgnoreCase(name))
                return type;
        throw new RuntimeException("No inspection for " + name);
    }
}
