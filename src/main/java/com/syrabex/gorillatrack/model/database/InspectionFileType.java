/*
 * Media kinds for inspection files, stored by ordinal; fromString matches names case-insensitively
 * and returns null when nothing matches.
 */
package com.syrabex.gorillatrack.model.database;

public enum InspectionFileType {
    Image,
    Sound;

    public static InspectionFileType fromString(String name) {
        for (InspectionFileType type : InspectionFileType.values())
            if (type.toString().equalsIgnoreCase(name))
                return type;
        return null;
    }
}
