/*
 * Keeps the last user id, vehicle id, driver state ordinal and tracking flag in a private
 * SharedPreferences file. The constructor reads a snapshot, and the chained setters change only
 * that in-memory copy. Nothing is persisted until save writes all four values at once.
 */
package com.syrabex.gorillatracks.services.position;

import android.content.Context;
import android.content.SharedPreferences;

public class LastTrackingOptions {
    private static final String PREF_NAME = "com.app.fleetlocate.services.position.LastTrackingOptions";
    private static final String KEY_USER_ID = "com.app.fleetlocate.services.position.KEY_USER_ID";
    private static final String KEY_VEHICLE_ID = "com.app.fleetlocate.services.position.KEY_VEHICLE_ID";
    private static final String KEY_TRACKING = "com.app.fleetlocate.services.position.KEY_TRACKING";
    private static final String KEY_STATE = "com.app.fleetlocate.services.position.KEY_STATE";


    private final SharedPreferences mPreference;

    private long mUserId;
    private Long mVehicleId;
    private boolean mTrackingOn;
    private int mDriverStateOrdinal;

    public LastTrackingOptions(Context context) {
        mPreference = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // Defaults when nothing has been saved: -1 for both ids, 0 for the state ordinal and false
        // for tracking, so a > 0 id check such as the one in saveDummyLocationOnStateChange fails
        // before the first save.
        mUserId = mPreference.getLong(KEY_USER_ID, -1);
        mVehicleId = mPreference.getLong(KEY_VEHICLE_ID, -1);
        mTrackingOn = mPreference.getBoolean(KEY_TRACKING, false);
        mDriverStateOrdinal = mPreference.getInt(KEY_STATE, 0);
    }

    /**
     * Replaces all three values together; the tracking flag is set separately through
     * setTrackingOn or setTrackingOff.
     */
    public LastTrackingOptions setValues(long userId, Long vehicleId, int driverStateOrdinal) {
        mUserId = userId;
        mVehicleId = vehicleId;
        mDriverStateOrdinal = driverStateOrdinal;

        return this;
    }

    public LastTrackingOptions setTrackingOn() {
        mTrackingOn = true;
        return this;
    }

    public void save() {
        // apply writes to disk asynchronously and reports no failure to the caller.
        mPreference.edit()
                .putLong(KEY_USER_ID, mUserId)
                .putLong(KEY_VEHICLE_ID, mVehicleId)
                .putInt(KEY_STATE, mDriverStateOrdinal)
                .putBoolean(KEY_TRACKING, mTrackingOn)
                .apply();
    }

    public LastTrackingOptions setTrackingOff() {
        mTrackingOn = false;
        return this;
    }

    public long getUserId() {
        return mUserId;
    }

    public boolean isTrackingOn() {
        return mTrackingOn;
    }

    public Long getVehicleId() {
        return mVehicleId;
    }

    public int getDriverStateOrdinal() {
        return mDriverStateOrdinal;
    }

}
