/*
 * Raises the missing-required-data diagnostic when some, but not all, ELD parameters are delayed
 * and the connection is not tampered. The constructor passes the diagnostic code with a null
 * second code, along with the three watched condition types. Supporting details are written under
 * the data-recording log type.
 */
package com.syrabex.gorillatracks.services.eld.malfunctions.candidates;

import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionCandidate;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLogType;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.EnumMap;
import java.util.EnumSet;

import static com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType.*;

public class MissingRequiredDataMalfunction extends MalfunctionCandidate {

    public MissingRequiredDataMalfunction() {
        super(EldMalfunctionCode.MISSING_REQUIRED_DATA_DATA_DIAGNOSTIC,
                null,
                EnumSet.of(
                        TAMPERED,
                        ELD_PARAM_DELAY,
                        ELD_ALL_PARAMS_DELAYED));
    }

    @Override
    protected boolean isActive(EnumMap<MalfunctionConditionEventType, Boolean> map) {
        // All three flags must be present with the exact values shown. For example,
        // ELD_PARAM_DELAY true, ELD_ALL_PARAMS_DELAYED false and TAMPERED false is active. A
        // missing ELD_ALL_PARAMS_DELAYED or TAMPERED key makes it inactive.
        boolean isActive = (Boolean.FALSE.equals(map.get(ELD_ALL_PARAMS_DELAYED)) &&
                (Boolean.TRUE.equals(map.get(ELD_PARAM_DELAY)) && Boolean.FALSE.equals(map.get(TAMPERED))));
        if (isActive) {
            logMalfunctionDetails(map);
        }
        return isActive;
    }

    /**
     * Entries use the data-recording log type, so they appear alongside those of
     * DataRecordingMalfunction.
     */
    private void log(final String key, String value) {
        MalfunctionLog.d(MalfunctionLogType.DATA_RECORDING_COMPLIANCE_MALFUNCTION, key, value);
    }

    private void logMalfunctionDetails(EnumMap<MalfunctionConditionEventType, Boolean> map) {
        logAppVersion(MalfunctionLogType.DATA_RECORDING_COMPLIANCE_MALFUNCTION);
        log("Total error time -->", "" + getTotalDurationInMints());
        log("Driver status -->", RulesHolder.getInstance().getCurrentState().getNetworkName());
        log("Driving state -->", "" + Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.IS_IN_DRIVING_MODE)));
        log("ELD all params delayed -->", "" + Boolean.TRUE.equals(map.get(ELD_ALL_PARAMS_DELAYED)));
        log("ELD params delayed -->", "" + Boolean.TRUE.equals(map.get(ELD_PARAM_DELAY)));
        // The value printed is true when TAMPERED is explicitly false, meaning not tampered.
        log("IConnection tampered-->", "" + Boolean.FALSE.equals(map.get(TAMPERED)) + "\n");
    }
}
