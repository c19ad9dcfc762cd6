/*
 * Enumerates violation, malfunction, diagnostic and alarm kinds by name; isMalfunction separates
 * five of them from the rest.
 */
package com.syrabex.gorillatrack.model.network;

public enum ViolationType {
    LIMIT_DRIVE,
    LIMIT_DUTY,
    LIMIT_REST,
    LIMIT_REST_5MIN,
    LIMIT_CYCLE,
    DAILY_LOG_NOT_SIGNED,
    DVIR_BEFORE_DRIVING,
    DVIR_AFTER_DRIVING,
    ELD_NOT_PAIRED,
    IBEACON_VALIDATION_FAIL,
    ELD_NOT_CONNECTED,
    DATA_RECORDING_COMPLIANCE_MALFUNCTION,
    POWER_COMPLIANCE_MALFUNCTION,
    ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION,
    POSITIONING_COMPLIANCE_MALFUNCTION,
    UNIDENTIFIED_DRIVER_FOUND,
    OFF_DUTY_LIMIT_TODAY,
    OFF_DUTY_LIMIT_LAST_SHIFT_DAY,
    LIMIT_ELAPSED_TIME,
    POWER_DATA_DIAGNOSTIC,
    MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC,
    ENGINE_SYNCHRONIZATION_DATA_DIAGNOSTIC,
    DATA_TRANSFER_DATA_DIAGNOSTIC,
    DATA_TRANSFER_COMPLIANCE_MALFUNCTION,
    DRIVING_ALARM,
    BREAK_ALARM,
    DRIVER_NOTE_INTERVENTION_REQUIRED,
    DATA_RECORDING_MISSING_DATA_ELEMENT_FOUND;

    /**
     * True only for the five *_COMPLIANCE_MALFUNCTION constants. The *_DATA_DIAGNOSTIC ones, the
     * alarms and the limits give false, and so does null, because the checks use ==. A new
     * compliance-malfunction constant has to be added here as well before it counts.
     */
    public static boolean isMalfunction(ViolationType violationType) {
        return violationType == DATA_RECORDING_COMPLIANCE_MALFUNCTION ||
                violationType == DATA_TRANSFER_COMPLIANCE_MALFUNCTION ||
                violationType == ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION ||
                violationType == POSITIONING_COMPLIANCE_MALFUNCTION ||
                violationType == POWER_COMPLIANCE_MALFUNCTION;
    }
}
