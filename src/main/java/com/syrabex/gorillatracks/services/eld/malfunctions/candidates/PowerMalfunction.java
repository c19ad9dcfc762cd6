/*
 * Decides whether the power malfunction is active from movement, connection and beacon flags. The
 * constructor passes the power diagnostic and compliance codes with the six watched conditions.
 * When isActive is true it writes the flags and driver state under the power log type.
 * getDefaultCode answers with the compliance code.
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

public class PowerMalfunction extends MalfunctionCandidate {

    public PowerMalfunction() {
        super(EldMalfunctionCode.POWER_DATA_DIAGNOSTIC,
                EldMalfunctionCode.POWER_COMPLIANCE_MALFUNCTION,
                EnumSet.of(
                        MOVING,
                        TAMPERED,
                        ELD_CONNECTED,
                        I_BEACON_IN_RANGE,
                        ELD_FOUND_IN_SCANNING,
                        IS_IN_DRIVING_MODE));
    }

    @Override
    protected boolean isActive(EnumMap<MalfunctionConditionEventType, Boolean> map) {
        // Two paths can trigger it. The first needs the beacon in range, the vehicle moving, and
        // either tampering or ELD_CONNECTED explicitly false. The second needs ELD_CONNECTED
        // explicitly false, the ELD found in scanning, moving and driving. For example, beacon
        // true, tampered false, connected false and moving true is active by the first path
        // whatever the driving flag is.
        boolean isActive = (Boolean.TRUE.equals(map.get(I_BEACON_IN_RANGE))
                && ((Boolean.TRUE.equals(map.get(TAMPERED)) || Boolean.FALSE.equals(map.get(ELD_CONNECTED)))
                && Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.MOVING)))
                || (Boolean.FALSE.equals(map.get(ELD_CONNECTED))
                && Boolean.TRUE.equals(map.get(ELD_FOUND_IN_SCANNING))
                && Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.MOVING))
                && Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.IS_IN_DRIVING_MODE))));
        // Details are logged only for an active result.
        if (isActive) {
            logMalfunctionDetails(map);
        }
        return isActive;
    }

    private void logMalfunctionDetails(EnumMap<MalfunctionConditionEventType, Boolean> map) {
        logAppVersion(MalfunctionLogType.POWER_COMPLIANCE_MALFUNCTION);
        log("Total error time -->", "" + getTotalDurationInMints());
        log("Driver status -->", RulesHolder.getInstance().getCurrentState().getNetworkName());
        log("Driving state -->", "" + Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.IS_IN_DRIVING_MODE)));
        log("Ibeacon in Range -->", "" + Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.I_BEACON_IN_RANGE)));
        log("Connection Tampered -->", "" + Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.TAMPERED)));
        // Prints true only when ELD_CONNECTED is explicitly false; a missing key prints false.
        log("ELD disconnected -->", "" + Boolean.FALSE.equals(map.get(MalfunctionConditionEventType.ELD_CONNECTED)));
        log("Vehicle moving -->", "" + Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.MOVING)));
        log("ELD found in scanning -->", Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.ELD_FOUND_IN_SCANNING)) + "\n");
    }

    private void log(final String key, String value) {
        MalfunctionLog.d(MalfunctionLogType.POWER_COMPLIANCE_MALFUNCTION, key, value);
    }

    /**
     * Returns the compliance code even though the constructor also supplies a diagnostic code.
     */
    @Override
    public EldMalfunctionCode getDefaultCode() {
        return EldMalfunctionCode.POWER_COMPLIANCE_MALFUNCTION;
    }
}
