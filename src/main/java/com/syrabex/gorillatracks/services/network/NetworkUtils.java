package com.syrabex.gorillatracks.services.network;

import android.content.Context;

import com.syrabex.gorillatracks.utils.NetworkHelper;

public class NetworkUtils {

    /**
     * True while the active network is connected.
     */
    public static boolean isOnline(Context context) {
        return NetworkHelper.isNetworkAvailable(context);
    }
}
