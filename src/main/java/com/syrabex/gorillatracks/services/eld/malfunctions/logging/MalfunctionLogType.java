/*
 * Lists the five malfunction log categories; each holds the base file name that MalfunctionLog
 * extends with .txt for that category's log.
 */
package com.syrabex.gorillatracks.services.eld.malfunctions.logging;

public enum MalfunctionLogType {

    DATA_RECORDING_COMPLIANCE_MALFUNCTION("data-rec-malfn"),
    POWER_COMPLIANCE_MALFUNCTION("power-malfn"),
    ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION("engine-sync-malfn"),
    POSITIONING_COMPLIANCE_MALFUNCTION("pcm-malfn"),
    DATA_TRANSFER_COMPLIANCE_MALFUNCTION("data-transfer-malfn");

    private final String logName;

    MalfunctionLogType(String logName) {
        this.logName = logName;
    }


    public String getLogName() {

        return this.logName;
    }
}
