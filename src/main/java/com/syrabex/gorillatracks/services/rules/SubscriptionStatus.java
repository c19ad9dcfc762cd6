/*
 * Names the features a subscription can cover; the constants carry no values.
 */
package com.syrabex.gorillatracks.services.rules;

public enum SubscriptionStatus {

    VNA_SUPPORT,
    GPS_TRACKING,
    DAILY_LOGS,

    DVIR_INSPECTIONS,
    DOT_INSPECTIONS,
    ACCIDENTS,
    FUEL_TRACKER,
    POLICIES_AND_PROCEDURES,
    MECHANIC,
    DAILY_DOCUMENTS;

}
