/*
 * Logs one Firebase Analytics event under the given name, with two string parameters, where it
 * happened and a description, stored under the keys in Param.
 */
package com.syrabex.gorillatracks.services.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseUtils {

    public static void logEvent(final Context context,
                                final String eventLocation,
                                final String eventDescription,
                                final String eventName) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString(Param.EVENT_LOCATION, eventLocation);
        bundle.putString(Param.EVENT_DESC, eventDescription);
        firebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Parameter keys attached to each event that logEvent sends.
     */
    public static class Param {
        public static String EVENT_LOCATION = "event_location";
        public static String EVENT_DESC = "event_description";
    }
}
