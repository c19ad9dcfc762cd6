package com.syrabex.gorillatracks.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Utility for retrieving current version info for application
 */
public class AppVersionsUtil {

    /**
     * @param context Current application context
     * @return Application version name
     * @throws PackageManager.NameNotFoundException
     */
    public static String getApplicationVersionName(Context context) throws PackageManager.NameNotFoundException {
        // versionName can be null if the manifest does not set it.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
    }

    /**
     * @param context Current application context
     * @return Application version code
     * @throws PackageManager.NameNotFoundException
     */
    public static String getApplicationVersionCode(Context context) throws PackageManager.NameNotFoundException {
        // The integer versionCode is returned as decimal text, so 42 becomes "42".
        return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionCode);
    }
}
