/*
 * Converts a distance in metres to miles, leaving the arithmetic to DoublesHelper.
 */
package com.syrabex.hodinv.eldlib.xirgo;

import com.syrabex.gorillatracks.services.DoublesHelper;

public final class XirgoMessageUtil {

    private XirgoMessageUtil() {
    }

    public static Double fromMetersToMiles(Double meters) {
        return DoublesHelper.fromMetersToMiles(meters);
    }
}
