/*
 * Enum of cycle rules, with a test for the local-radius rule and a helper that lists every
 * constant's name in declaration order.
 */
package com.syrabex.gorillatrack.model.database;

import java.util.ArrayList;
import java.util.List;

public enum CycleRule {
    USA_60_7,
    USA_70_8,
    LOCAL_RADIUS,
    TEXAS_70_7,
    CANADA_70_7_SOUTH,
    CANADA_120_14_SOUTH,
    CANADA_70_7_NORTH,
    CANADA_120_14_NORTH,
    MEXICO;

    public boolean isLocalRadius() {
        return equals(LOCAL_RADIUS);
    }

    /**
     * Builds a new mutable list on each call, starting "USA_60_7", "USA_70_8".
     */
    public static List<String> getAllCycleRules() {
        List<String> cycleRules = new ArrayList<>();
        for (CycleRule cycleRule : CycleRule.values()) {
            cycleRules.add(cycleRule.name());
        }
        return cycleRules;
    }
}
