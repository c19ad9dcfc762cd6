/*
 * Two display modes; getModeByOrdinal maps 1 to NIGHT and any other integer, including 0 or
 * negatives, to NORMAL.
 */
package com.syrabex.gorillatrack.model.database;

public enum DarkMode {
    NORMAL,
    NIGHT;

    public static DarkMode getModeByOrdinal(int ordinal) {
        switch (ordinal) {
            case 0:
                return NORMAL;
            case 1:
                return NIGHT;
            default:
                return NORMAL;
        }
    }
}
