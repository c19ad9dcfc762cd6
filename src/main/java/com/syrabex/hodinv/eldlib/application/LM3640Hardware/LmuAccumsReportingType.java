/*
 * Three reporting types; getReportingType maps 0, 1 and 2 to them in declaration order.
 */
package com.syrabex.hodinv.eldlib.application.LM3640Hardware;

public enum LmuAccumsReportingType {
    STANDARD_TYPE, ENHANCED_32_BIT_TYPE, ENHANCED_256_BIT_TYPE;

    public static LmuAccumsReportingType getReportingType(int index) {
        if (index == 0) return LmuAccumsReportingType.STANDARD_TYPE;
        if (index == 1) return LmuAccumsReportingType.ENHANCED_32_BIT_TYPE;
        if (index == 2) return LmuAccumsReportingType.ENHANCED_256_BIT_TYPE;
        // Any other index, such as -1 or 3, falls back to STANDARD_TYPE.
        return LmuAccumsReportingType.STANDARD_TYPE;
    }

}
