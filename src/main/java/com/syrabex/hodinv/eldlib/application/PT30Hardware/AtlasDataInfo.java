/*
 * Holds one shared instance, created eagerly, whose public mutable fields keep PT30 session state:
 * the last telemetry event, the SPN event handler, the Bluetooth adapter, the connection time, an
 * exit flag, a string and a bundle. Code reaches this state through getInstance(), and every
 * caller sees the same object. getEventDetails turns the stored last event into readable
 * multi-line text. It reads mLastEvent directly, so that event must be stored before the method is
 * called.
 */
package com.syrabex.hodinv.eldlib.application.PT30Hardware;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;

import com.pt.sdk.TelemetryEvent;
import com.pt.sdk.request.SPNEventHandler;

public class AtlasDataInfo {
    public static final boolean USE_APP_SERVICE = false;
    public static final String KEY_EXTRA_DEVICE_ADDR = "device_addr";
    public static final String KEY_EXTRA_IS_FROM_NOTI = "isFromNotification";
    public static final String KEY_EXTRA_RE_CONNECT = "reconnect";
    public static final String SYS_VAR_OVERRIDE_ODO = "OO";
    public static final String TAG = "EldMan";
    /**
     * Built at class load, so getInstance never returns null and needs no lazy or locked setup.
     */
    private static AtlasDataInfo ourInstance = new AtlasDataInfo();
    public TelemetryEvent mLastEvent = null;
    public SPNEventHandler mSPNEventHandler = null;
    public BluetoothAdapter mBtAdapter = null;
    public long mConnectTime = 0;
    public boolean exitConfirmed = false;

    public String mPE = "n/a";

    public Bundle mBundle = new Bundle();

    public static AtlasDataInfo getInstance() {
        return ourInstance;
    }

    /**
     * Private so that the static field above stays the only instance.
     */
    private AtlasDataInfo() {

    }

    public String getEventDetails() {
        // Needs mLastEvent and each field read here to be non-null; otherwise the dereference or
        // the toString call throws NullPointerException.
        String eventDetails = "Sequence: " + mLastEvent.mSeq + "\n" +
                "EventParam: " + mLastEvent.mEvent.toString() +
                "DateTime: " + mLastEvent.mDateTime.toString() + "\n" +
                "Geoloc: " + mLastEvent.mGeoloc.toString() + "\n" +
                "Odometer: " + mLastEvent.mOdometer.toString() + "\n" +
                "Velocity: " + mLastEvent.mVelocity.toString() + "\n" +
                "EngineHours: " + mLastEvent.mEngineHours.toString() + "\n" +
                "RPM: " + mLastEvent.mRpm.toString() + "\n" +
                "OBD2: " + mLastEvent.mObd2.toString() + "\n" +
                "EngineAge: " + mLastEvent.mEngineAge.toString() + "\n" +
                "IsLive: " + mLastEvent.mIsLive;

        return eventDetails;
    }

    public enum PTFWUpdateStatus {
        UPDATING("UPDATING"), FAILED("FAILED"), COMPLETED("COMPLETED");

        public final String mVal;

        PTFWUpdateStatus(String val) {
            mVal = val;
        }

        /**
         * Returns the label passed to the constructor, which is the same text as the constant's
         * name.
         */
        public String toString() {
            return mVal;
        }
    }
}
