/*
 * Exception kinds; getAllCycleRules returns their constant names, in declaration order, in a new
 * list on each call.
 */
package com.syrabex.gorillatracks.services.rules;

import java.util.ArrayList;
import java.util.List;

public enum ExceptionTypes {
    Minutes30,
    Hour24,
    OilFieldException;

    public static List<String> getAllCycleRules() {

        List<String> mCycleRules = new ArrayList<>();

        for (ExceptionTypes exceptionTypes : ExceptionTypes.values()) {
            mCycleRules.add(exceptionTypes.name());
        }

        return mCycleRules;
    }
}
