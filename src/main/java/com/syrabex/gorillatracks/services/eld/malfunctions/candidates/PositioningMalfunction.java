/*
 * Reports the positioning compliance malfunction while driving if the location flag is explicitly
 * false. The constructor passes a null first code, the compliance code and the two watched
 * conditions, then sets the inherited MALFUNCTION_DELAY. Detail logging is thinned to minutes that
 * are multiples of five of the total error time. The static logInvalidLocation thins coordinate
 * logging by wall-clock minute.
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
import java.util.concurrent.TimeUnit;

import static com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType.*;

public class PositioningMalfunction extends MalfunctionCandidate {

    public PositioningMalfunction() {
        super(null,
                EldMalfunctionCode.POSITIONING_COMPLIANCE_MALFUNCTION,
                EnumSet.of(
                        MalfunctionConditionEventType.IS_IN_DRIVING_MODE,
                        ELD_LOCATION));
        // 3,600,000 ms is 60 minutes, assigned to a field inherited from the base class.
        MALFUNCTION_DELAY = 3600000L;
    }

    @Override
    protected boolean isActive(EnumMap<MalfunctionConditionEventType, Boolean> map) {
        // A missing ELD_LOCATION key is not false, so it does not trigger the malfunction.
        boolean isActive = Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.IS_IN_DRIVING_MODE))
                && Boolean.FALSE.equals(map.get(ELD_LOCATION));
        // Logs only when the total error time in minutes is a multiple of 5, such as 0, 5 or 10.
        // Every call within such a minute logs again.
        if (isActive && getTotalDurationInMints() % 5 == 0) {
            logMalfunctionDetails(map);
        }
        return isActive;
    }

    @Override
    public EldMalfunctionCode getDefaultCode() {
        return EldMalfunctionCode.POSITIONING_COMPLIANCE_MALFUNCTION;
    }

    private void logMalfunctionDetails(EnumMap<MalfunctionConditionEventType, Boolean> map) {
        logAppVersion(MalfunctionLogType.POSITIONING_COMPLIANCE_MALFUNCTION);
        log("Total error time -->", "" + getTotalDurationInMints());
        log("Driver status -->", RulesHolder.getInstance().getCurrentState().getNetworkName());
        log("Driving state -->", Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.IS_IN_DRIVING_MODE)) + "\n");
    }

    private void log(final String key, String value) {
        MalfunctionLog.d(MalfunctionLogType.POSITIONING_COMPLIANCE_MALFUNCTION, key, value);
    }

    /**
     * Logs only during wall-clock minutes (minutes since the epoch) divisible by 10. For example,
     * minute 28,000,010 logs on every call, and the next nine minutes log nothing. It is static,
     * so no candidate state is needed.
     */
    public static void logInvalidLocation(double lat, double lng) {
        long now = System.currentTimeMillis();
        long minutes = TimeUnit.MILLISECONDS.toMinutes(now);
        if (minutes % 10 == 0) {
            MalfunctionLog.d(
                    MalfunctionLogType.POSITIONING_COMPLIANCE_MALFUNCTION,
                    "Invalid location",
                    String.format("Lat: %s Lng: %s",
                            lat,
                            lng));
        }
    }
}
