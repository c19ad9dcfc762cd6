/*
 * Maps assigner roles to display labels through toString, and maps label text back to a role
 * through getAssignerRoleValue.
 */
package com.syrabex.gorillatrack.model.database;

public enum AssignerRole {
    FLMANAGER {
        @Override
        public String toString() { return "Fleet Manager"; }
    },
    DRIVER {
        @Override
        public String toString() {
            return "Driver";
        }
    },
    UNIDENTIFIED_DRIVER {
        @Override
        public String toString() {
            return "Unidentified Driver";
        }
    },
    NONE {
        @Override
        public String toString() {
            return "";
        }
    };

    /**
     * Matches the text against each label ignoring case, so "driver" gives DRIVER. Null, empty and
     * unknown text all give NONE, because equalsIgnoreCase returns false for null and the final
     * else catches everything else.
     */
    public static AssignerRole getAssignerRoleValue(String role) {

        if ("".equalsIgnoreCase(role)) {
            return AssignerRole.NONE;
        } else if ("Fleet Manager".equalsIgnoreCase(role)) {
            return AssignerRole.FLMANAGER;
        } else if ("Driver".equalsIgnoreCase(role)) {
            return AssignerRole.DRIVER;
        } else if ("Unidentified Driver".equalsIgnoreCase(role)) {
            return AssignerRole.UNIDENTIFIED_DRIVER;
        } else {
            return AssignerRole.NONE;
        }
    }
}
