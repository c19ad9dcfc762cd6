/*
 * Evaluates engine-synchronization conditions and throttles how often a result is reported, to
 * once per hour. Each isActive call computes the raw result and stores it in mActualActive. It
 * returns that result only when the base class's mActive is already set or an hour has passed
 * since the last check; otherwise it returns false. On tick, once the hour has passed, the stored
 * raw result goes to processMalfunctionState before the base tick runs. Both paths share
 * mLastCheckTime and restart the hour after each reported check, and reset clears the stored raw
 * result.
 */
package com.syrabex.gorillatracks.services.eld.malfunctions.candidates;

import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionCandidate;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLogType;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;

import static com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType.*;

public class EngineSynchronizationMalfunction extends MalfunctionCandidate {

    //Check that malfunction still active
    private static final long CHECK_INTERVAL = 60 * 60 * 1000;//once per hour
    /**
     * Starting at 0 means the interval has already run out on the first call, because the current
     * time is far more than an hour past the epoch.
     */
    private long mLastCheckTime = 0;
    /**
     * Holds the latest raw evaluation even when isActive returns false. This lets tick act on it
     * after the hour.
     */
    private boolean mActualActive;

    public EngineSynchronizationMalfunction() {
        super(
                EldMalfunctionCode.ENGINE_SYNCHRONIZATION_DATA_DIAGNOSTIC,
                EldMalfunctionCode.ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION,
                EnumSet.of(
                        ELD_PARAM_DELAY,
                        TAMPERED,
                        MalfunctionConditionEventType.IS_IN_DRIVING_MODE,
                        ODOMETER_STATIC,
                        ODOMETER_NEGATIVE,
                        ODOMETER_DECREASED,
                        ODOMETER_JUMP,
                        ENGINE_HOURS_STATIC,
                        ENGINE_HOURS_GREATER,
                        ENGINE_HOURS_DECREASED));
    }

    @Override
    protected boolean isActive(EnumMap<MalfunctionConditionEventType, Boolean> map) {
        // All three branches require driving. The first also needs ELD_PARAM_DELAY and TAMPERED
        // explicitly false, so a missing TAMPERED key fails it. The second needs any one of the
        // odometer flags, and the third any one of the engine-hours flags.
        boolean isActive =
                (Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.IS_IN_DRIVING_MODE)) &&
                        Boolean.FALSE.equals(map.get(TAMPERED)) &&
                        Boolean.TRUE.equals(map.get(ELD_PARAM_DELAY)))

                        ||

                        (Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.IS_IN_DRIVING_MODE)) &&
                                (
                                        Boolean.TRUE.equals(map.get(ODOMETER_DECREASED)) ||
                                                Boolean.TRUE.equals(map.get(ODOMETER_STATIC)) ||
                                                Boolean.TRUE.equals(map.get(ODOMETER_NEGATIVE)) ||
                                                Boolean.TRUE.equals(map.get(ODOMETER_JUMP))
                                )
                        )
                        ||
                        (Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.IS_IN_DRIVING_MODE)) &&
                                (
                                        Boolean.TRUE.equals(map.get(ENGINE_HOURS_STATIC)) ||
                                                Boolean.TRUE.equals(map.get(ENGINE_HOURS_DECREASED)) ||
                                                Boolean.TRUE.equals(map.get(ENGINE_HOURS_GREATER))
                                ));
        // Stored before the throttle check, so the value tick reads is current even when this call
        // reports false.
        mActualActive = isActive;
        // Example: the last check was at 10:00 and mActive is false. A call at 10:30 returns false
        // with no logging. A call at 11:00 returns the raw result and moves the check time to
        // 11:00.
        if (mActive || isCheckIntervalOver()) {
            log("CHECKING_ESCM", String.format("Malfunction = %s", isActive));
            if (isActive) {
                logMalfunctionDetails(map);
            }
            updateCheckTime();
            return isActive;
        } else {
            // A newly raised condition stays hidden until the hour passes, unless the malfunction
            // is already active.
            return false;
        }
    }

    @Override
    public synchronized EldMalfunctionCode tick() {
        if (isCheckIntervalOver()) {
            // Feeds the last raw result into the base class's state handling, then logs the
            // resulting mActive.
            processMalfunctionState(mActualActive);
            log("CHECKING_ESCM", String.format("Malfunction = %s", mActive));
            updateCheckTime();
        }
        return super.tick();
    }

    private void updateCheckTime() {
        mLastCheckTime = System.currentTimeMillis();
        // The next check is logged as the last check time plus one hour.
        log("CHECKING_ESCM", String.format("Next check time = %s", new Date(mLastCheckTime + CHECK_INTERVAL).toString()));
    }

    private boolean isCheckIntervalOver() {
        // Math.abs makes a clock moved back by an hour or more also count as elapsed. For example,
        // last 5,000,000 and now 1,000,000 gives 4,000,000, which is at least 3,600,000.
        return Math.abs(System.currentTimeMillis() - mLastCheckTime) >= CHECK_INTERVAL;
    }

    private void logMalfunctionDetails(EnumMap<MalfunctionConditionEventType, Boolean> map) {
        logAppVersion(MalfunctionLogType.ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION);
        log("Total error time -->", "" + getTotalDurationInMints());
        log("Driver status -->", RulesHolder.getInstance().getCurrentState().getNetworkName());
        log("Driving state -->", "" + Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.IS_IN_DRIVING_MODE)));
        // Logs true only when TAMPERED is explicitly false; a missing key logs false.
        log("ELD not tampered -->", "" + Boolean.FALSE.equals(map.get(TAMPERED)));
        log("ELD params delayed -->", "" + Boolean.TRUE.equals(map.get(ELD_PARAM_DELAY)));
        log("Engine On -->", "" + Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.ENGINE_ON)) + "\n");
        log("Odometer value is static -->", "" + Boolean.TRUE.equals(map.get(ODOMETER_STATIC)) + "\n");
        log("Odometer value has decreased -->", "" + Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.ODOMETER_DECREASED)) + "\n");
        log("Odometer value less than zero -->", "" + Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.ODOMETER_NEGATIVE)) + "\n");
        log("Odometer value jumped above a threshold -->", "" + Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.ODOMETER_JUMP)) + "\n");
        log("Engine Hours static -->", "" + Boolean.TRUE.equals(map.get(ENGINE_HOURS_STATIC)) + "\n");
        log("Engine Hours decreased -->", "" + Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.ENGINE_HOURS_DECREASED)) + "\n");
        log("Engine Hours greater than real world time passed -->", "" + Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.ENGINE_HOURS_GREATER)) + "\n");
    }

    private void log(final String key, String value) {
        MalfunctionLog.d(MalfunctionLogType.ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION, key, value);
    }

    @Override
    public EldMalfunctionCode getDefaultCode() {
        return EldMalfunctionCode.ENGINE_SYNCHRONIZATION_COMPLIANCE_MALFUNCTION;
    }

    @Override
    public void reset() {
        // Clearing the stored raw result keeps a later tick from feeding a stale true back into
        // the base state.
        super.reset();
        mActualActive = false;
    }
}
