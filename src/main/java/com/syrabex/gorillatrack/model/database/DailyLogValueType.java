/*
 * Kinds of logged value events; DailyLogValue stores each constant's name as text.
 */
package com.syrabex.gorillatrack.model.database;

public enum DailyLogValueType {
    ENGINE_ON,
    ELD_MALFUNCTION,
    ELD_MALFUNCTION_CODE,
    ELD_MALFUNCTION_CLEARED_CODE,
    CONDITIONS_CHANGE,
    INTERMEDIATE_LOG_DATA,
    ELD_TAMPERED,
    ELD_CONNECTED,
    ELD_NOT_STARTED,
}
