package com.syrabex.gorillatrack.model.database;

public enum MapMode {
    NORMAL,
    NIGHT,
    AUTO;

    /**
     * Any ordinal other than 1 or 2, negatives included, falls back to NORMAL.
     */
    public static MapMode getModeByOrdinal(int ordinal) {
        switch (ordinal) {
            case 1:
                return NIGHT;
            case 2:
                return AUTO;
            default:
                return NORMAL;
        }
    }
}
