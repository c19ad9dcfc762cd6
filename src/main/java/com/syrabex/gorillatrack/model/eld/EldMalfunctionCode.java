package com.syrabex.gorillatrack.model.eld;

import com.syrabex.gorillatrack.model.network.ViolationType;

/**
 * ELD malfunction and data diagnostic codes. The code is the one the FMCSA ELD rule gives them
 * (letters for malfunctions, digits for data diagnostics); it is stored in DailyLogValue.value.
 */
public enum EldMalfunctionCode {
    POWER_COMPLIANCE_MALFUNCTION("P", false, ViolationType.POWER_COMPLIANCE_MALFUNCTION),
    ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION("E", false,
            ViolationType.ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION),
    POSITIONING_COMPLIANCE_MALFUNCTION("L", false, ViolationType.POSITIONING_COMPLIANCE_MALFUNCTION),
    DATA_RECORDING_COMPLIANCE_MALFUNCTION("R", false,
            ViolationType.DATA_RECORDING_COMPLIANCE_MALFUNCTION),
    DATA_TRANSFER_COMPLIANCE_MALFUNCTION("S", false, ViolationType.DATA_TRANSFER_COMPLIANCE_MALFUNCTION),
    POWER_DATA_DIAGNOSTIC("1", true, ViolationType.POWER_DATA_DIAGNOSTIC),
    ENGINE_SYNCHRONIZATION_DATA_DIAGNOSTIC("2", true, ViolationType.ENGINE_SYNCHRONIZATION_DATA_DIAGNOSTIC),
    MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC("3", true, ViolationType.MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC),
    DATA_TRANSFER_DATA_DIAGNOSTIC("4", true, ViolationType.DATA_TRANSFER_DATA_DIAGNOSTIC),
    UNIDENTIFIED_DRIVING_RECORD_DATA_DIAGNOSTIC("5", true, ViolationType.UNIDENTIFIED_DRIVER_FOUND);

    private final String mCode;
    private final boolean mDataDiagnostic;
    private final ViolationType mViolationType;

    EldMalfunctionCode(String code, boolean dataDiagnostic, ViolationType violationType) {
        mCode = code;
        mDataDiagnostic = dataDiagnostic;
        mViolationType = violationType;
    }

    public String getCode() {
        return mCode;
    }

    public boolean isDataDiagnostic() {
        return mDataDiagnostic;
    }

    public ViolationType getViolationType() {
        return mViolationType;
    }

    /**
     * The violation a data diagnostic event is added and removed under; the same value as
     * getViolationType, so an event added with one is removed with the other.
     */
    public ViolationType getDataDiagnosticViolationType() {
        return mViolationType;
    }
}
