/*
 * Enumerates eight conditions-change kinds as plain constants with no further behaviour.
 */
package com.syrabex.gorillatrack.model.database;

public enum ConditionsChange {
    PERSONAL_USE,
    YARD_MOVES,
    OIL_FIELD_WAITING,
    ADVERSE_DRIVING_CONDITION,
    NON_DOT_TRIP,
    INDICATION_CLEARED,
    STATE_NOT_CHANGED,
    AG_EXEMPTION
}
