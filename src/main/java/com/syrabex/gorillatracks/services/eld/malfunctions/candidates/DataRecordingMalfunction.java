/*
 * Decides from a map of condition flags whether the data-recording compliance malfunction is
 * active, and writes supporting details to the malfunction log when it is. The constructor hands
 * the base class a null first code, the compliance code and the set of condition types this
 * candidate watches. When isActive finds the malfunction, logMalfunctionDetails records the app
 * version, the driver state and the relevant flags. It then calls logMemory, which adds the 50 MB
 * threshold and the free space on the data directory. Every entry goes through log under a single
 * log type.
 */
package com.syrabex.gorillatracks.services.eld.malfunctions.candidates;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionCandidate;
import com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLogType;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.io.File;
import java.util.EnumMap;
import java.util.EnumSet;

import static com.syrabex.gorillatracks.services.eld.malfunctions.MalfunctionConditionEventType.*;

public class DataRecordingMalfunction extends MalfunctionCandidate {

    private static final long SIZE_KB = 1024;
    private static final long SIZE_MB = 1024 * SIZE_KB;
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes. In this class it is only written to the log as the
     * required minimum; no comparison uses it.
     */
    private static final long SIZE_LIMIT = 50 * SIZE_MB;

    public DataRecordingMalfunction() {
        super(null,
                EldMalfunctionCode.DATA_RECORDING_COMPLIANCE_MALFUNCTION,
                EnumSet.of(INTERNAL_MEMORY_LOW_SPACE,
                        TAMPERED,
                        MalfunctionConditionEventType.IS_IN_DRIVING_MODE,
                        IS_IN_ON_DUTY,
                        ENGINE_ON));
    }

    @Override
    protected boolean isActive(EnumMap<MalfunctionConditionEventType, Boolean> map) {
        // Active when memory is low while driving or on duty, or when the connection is tampered
        // while the engine is on. A missing key or a null value counts as false, since
        // Boolean.TRUE.equals(null) is false.
        boolean isActive = (Boolean.TRUE.equals(map.get(INTERNAL_MEMORY_LOW_SPACE))
                && (Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.IS_IN_DRIVING_MODE))
                || Boolean.TRUE.equals(map.get(IS_IN_ON_DUTY))))

                || (
                Boolean.TRUE.equals(map.get(TAMPERED))
                        && Boolean.TRUE.equals(map.get(ENGINE_ON))
        );
        // Details are written only when the result is true, so an inactive check leaves no log
        // entries.
        if (isActive) {
            logMalfunctionDetails(map);
        }
        return isActive;
    }

    private void logMalfunctionDetails(EnumMap<MalfunctionConditionEventType, Boolean> map) {
        logAppVersion(MalfunctionLogType.DATA_RECORDING_COMPLIANCE_MALFUNCTION);
        // Prefixing "" turns each value into a string; a null becomes the text "null".
        log("Total error time -->", "" + getTotalDurationInMints());
        log("Driver status -->", "" + RulesHolder.getInstance().getCurrentState().getNetworkName());
        log("Driving state -->", "" + Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.IS_IN_DRIVING_MODE)));
        log("Bluetooth disconnected -->", "" + Boolean.TRUE.equals(map.get(BLUETOOTH_DISCONNECTED)));
        log("Internal Memory low -->", "" + Boolean.TRUE.equals(map.get(INTERNAL_MEMORY_LOW_SPACE)));
        log("Connection Tampered -->", "" + Boolean.TRUE.equals(map.get(TAMPERED)));
        log("Engine On -->", "" + Boolean.TRUE.equals(map.get(MalfunctionConditionEventType.ENGINE_ON)) + "\n");
        logMemory();
    }

    private void logMemory() {
        try {
            File path;
            StatFs stat;
            long blockSizeNew;
            long availableBlocksNew;

            path = Environment.getDataDirectory();
            // StatFs reads the file system that holds the app's data directory, which is the
            // internal storage being judged.
            stat = new StatFs(path.getAbsolutePath());

            // Get the minimum internal memory required
            log("Minimum memory required -->", String.valueOf(SIZE_LIMIT));

            // Get current available internal memory
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // API 18 and above have the long getters. The older branch widens the int results
                // into long variables, so the product is computed in long, for example 4096-byte
                // blocks × 100,000 free blocks = 409,600,000 bytes.
                blockSizeNew = stat.getBlockSizeLong();
                availableBlocksNew = stat.getAvailableBlocksLong();
                log("Memory available -->", String.valueOf(availableBlocksNew * blockSizeNew));
            } else {
                blockSizeNew = stat.getBlockSize();
                availableBlocksNew = stat.getAvailableBlocks();
                log("Memory available -->", String.valueOf(availableBlocksNew * blockSizeNew));
            }

        } catch (Exception e) {
            // Any failure while reading storage is only logged and not rethrown, so isActive still
            // returns its result.
            ConnectionLog.e("ESCM_ERROR", e.getMessage());
        }
    }

    /**
     * Tags every entry with the data-recording log type.
     */
    private void log(final String key, String value) {
        MalfunctionLog.d(MalfunctionLogType.DATA_RECORDING_COMPLIANCE_MALFUNCTION, key, value);
    }

    /**
     * The compliance code is this candidate's default, since the constructor gives it no
     * diagnostic code.
     */
    @Override
    public EldMalfunctionCode getDefaultCode() {
        return EldMalfunctionCode.DATA_RECORDING_COMPLIANCE_MALFUNCTION;
    }
}
