/*
 * Reports whether the device's active network is connected.
 */
package com.syrabex.gorillatracks.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkHelper {

    /**
     * Returns true only when a connectivity service exists, there is an active network and it
     * reports connected; otherwise false.
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();


        if (connMgr != null) {
            if (networkInfo == null)
                return false;
            return networkInfo.isConnected();
        } else

            return false;
    }
}
