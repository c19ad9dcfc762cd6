/*
 * Converts engine readings: km/h to mph through DoublesHelper, and seconds to hours.
 */
package com.syrabex.hodinv.eldlib;

import com.syrabex.gorillatracks.services.DoublesHelper;

public final class EngineParmsUtil {

    private EngineParmsUtil() {
    }

    public static double kmphToMph(Double kmph) {
        return DoublesHelper.kmToMiles(kmph);
    }

    public static double secondsToHours(Double seconds) {
        // For example, 7200 seconds give 2.0 hours.
        return seconds / 3600.0;
    }
}
