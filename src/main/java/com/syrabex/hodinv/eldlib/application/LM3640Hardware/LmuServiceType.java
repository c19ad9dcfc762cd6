/*
 * Maps an integer service-type code to one of three LMU service kinds.
 */
package com.syrabex.hodinv.eldlib.application.LM3640Hardware;

public enum LmuServiceType {
    UNACKNOWLEDGED_REQUEST,
    ACKNOWLEDGED_REQUEST,
    ACKNOWLEDGED_RESPONSE;

    /**
     * Codes 0, 1 and 2 map in declaration order; any other value, negatives included, falls back
     * to UNACKNOWLEDGED_REQUEST.
     */
    public static LmuServiceType getServiceType(int type) {
        if (type == 0)
            return UNACKNOWLEDGED_REQUEST;
        else if (type == 1)
            return ACKNOWLEDGED_REQUEST;
        else if (type == 2)
            return ACKNOWLEDGED_RESPONSE;
        else
            return UNACKNOWLEDGED_REQUEST;
    }
}
