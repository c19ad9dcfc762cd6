/*
 * Names the six kinds of cached record. Each constant's toString returns its label, such as
 * "Poweron" or "Motionstop", so printing a constant gives that text rather than the constant name.
 */
package com.syrabex.hodinv.eldlib.iosix;

public enum CacheRecordType {
    POWER_ON("Poweron") {
        @Override
        public String toString() {
            return "Poweron";
        }
    },
    PERIODIC("Periodic") {
        @Override
        public String toString() {
            return "Periodic";
        }
    },
    ENGINE_OFF("Engineoff") {
        @Override
        public String toString() {
            return "Engineoff";
        }
    },
    ENGINE_ON("Engineon") {
        @Override
        public String toString() {
            return "Engineon";
        }
    },
    MOTION_START("Motionstart") {
        @Override
        public String toString() {
            return "Motionstart";
        }
    },
    MOTION_STOP("Motionstop") {
        @Override
        public String toString() {
            return "Motionstop";
        }
    };


    /**
     * Holds the label given to the constructor, the same text that toString returns.
     */
    private String value;

    CacheRecordType(String value) {
        this.value = value;
    }
};
