/*
 * The two asset kinds, each carrying its uppercase name as its value.
 */
package com.syrabex.gorillatracks.services.rules;

public enum AssetType {
    VEHICLE("VEHICLE"), TRAILER("TRAILER");

    String mValue;

    AssetType(String value) {
        this.mValue = value;
    }

    public String getValue() {
        return this.mValue;
    }
}
