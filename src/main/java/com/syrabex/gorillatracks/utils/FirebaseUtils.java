/*
 * Sends a named analytics event with a location and description string through the
 * FirebaseAnalytics instance held in GorillaApplication.
 */
package com.syrabex.gorillatracks.utils;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.syrabex.gorillatracks.GorillaApplication;

public class FirebaseUtils {

    /**
     * Bundle keys used for the two event parameters.
     */
    public static class Param {
        public static String EVENT_LOCATION = "event_location";
        public static String EVENT_DESC = "event_description";
    }

    /**
     * GorillaApplication.firebaseAnalytics must be set before this is called.
     */
    public static void logEvent(String event_location, String event_desc, String eventName){
        FirebaseAnalytics firebaseAnalytics = GorillaApplication.firebaseAnalytics;
        Bundle params = new Bundle();
        params.putString(Param.EVENT_LOCATION, event_location);
        params.putString(Param.EVENT_DESC, event_desc);
        firebaseAnalytics.logEvent(eventName, params);
    }
}
