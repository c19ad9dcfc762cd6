package com.syrabex.controldailylog.utils;

public class Utils {

    /**
     * How many of the roles are DRIVER or MECHANIC, case ignored.
     */
    public static int getDriverMechanicRoleCount(String[] roles) {
        int count = 0;
        for (String role : roles) {
            if ("DRIVER".equalsIgnoreCase(role) || "MECHANIC".equalsIgnoreCase(role)) {
                count++;
            }
        }
        return count;
    }
}
