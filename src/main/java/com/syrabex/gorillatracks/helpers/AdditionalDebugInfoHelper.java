/*
 * Writes a ConnectionLog line for each screen on/off, boot, shutdown, date, time, timezone and
 * locale broadcast. One static receiver is registered and unregistered on the application context,
 * so both methods act on the same object. Context.unregisterReceiver throws
 * IllegalArgumentException for a receiver that is not registered, so unregistering should follow a
 * matching register call.
 */
package com.syrabex.gorillatracks.helpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

/**
 * Screen Events, System Events, Date / Time, Locale
 */

public class AdditionalDebugInfoHelper {

    /**
     * Shared static instance; unregister can only remove what register added because both use this
     * same object.
     */
    private static final BroadcastReceiver mOnAdditionalDebugInfoReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the eight actions added to the filter below are matched; any other action logs
            // nothing.
            String action = intent.getAction();
            // Screen Events
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                ConnectionLog.d("ADDITIONAL_DEBUG_TAG", "Screen ON Detected");
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                ConnectionLog.d("ADDITIONAL_DEBUG_TAG", "Screen OFF Detected");
            } // System Events
            else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
                ConnectionLog.d("ADDITIONAL_DEBUG_TAG", "Boot Completed Detected");
            } else if (action.equals(Intent.ACTION_SHUTDOWN)) {
                ConnectionLog.d("ADDITIONAL_DEBUG_TAG", "Shutdown Detected");
            } // Date / Time
            else if (action.equals(Intent.ACTION_DATE_CHANGED)) {
                ConnectionLog.d("ADDITIONAL_DEBUG_TAG", "Date Change Detected");
            } else if (action.equals(Intent.ACTION_TIME_CHANGED)) {
                ConnectionLog.d("ADDITIONAL_DEBUG_TAG", "Time Change Detected");
            } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                ConnectionLog.d("ADDITIONAL_DEBUG_TAG", "Timezone Change Detected");
            } // Locale
            else if (action.equals(Intent.ACTION_LOCALE_CHANGED)) {
                ConnectionLog.d("ADDITIONAL_DEBUG_TAG", "Locale Change Detected");
            }
        }
    };

    public static void registerAdditionalInfoChangeReceiver(Context context) {
        IntentFilter intentFilter = new IntentFilter();
        // Screen Events
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // System Events
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        // Date / Time
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        // Locale
        intentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);

        // Registering on the application context keeps the receiver tied to the application rather
        // than to the calling activity or service.
        context.getApplicationContext().registerReceiver(mOnAdditionalDebugInfoReceiver, intentFilter);
        ConnectionLog.d("CONNECTION", "AdditionalDebugInfoHelper: Registering Additional Info Receiver");
    }

    public static void unregisterAdditionalInfoChangeReceiver(Context context) {
        // A null context is logged and ignored instead of being dereferenced.
        if (context == null || mOnAdditionalDebugInfoReceiver == null) {
            ConnectionLog.d("CONNECTION", "Context or Receiver is null");
            return;
        }
        context.getApplicationContext().unregisterReceiver(mOnAdditionalDebugInfoReceiver);
        ConnectionLog.d("CONNECTION", "Unregistering Additional Info Receiver");
    }
}
