/*
 * Returns a fixed version string; the context argument is not read.
 */
package com.syrabex.gorillatracks.helpers;

import android.content.Context;

/**
 * Basic app util methods.
 */
public class ApplicationHelper {

    public static String getApplicationVersion(Context context) {
        return "2.8.0";
    }
}
