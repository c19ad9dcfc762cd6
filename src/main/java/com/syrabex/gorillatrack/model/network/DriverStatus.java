/*
 * Snapshot of the driver's hours-of-service status sent to the server, built from a rules result
 * plus engine, vehicle, driver and cycle-rule inputs. Every time value is stored as a string made
 * with String.valueOf, and setDriveTimeRemaining can replace the drive time after construction.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;

public class DriverStatus {

    @SerializedName("onDutyTimeRemaining")
    String mOnDutyTimeRemaining;

    @SerializedName("driveTimeRemaining")
    String mDriveTimeRemaining;

    @SerializedName("timeUntilBreak")
    String mTimeUntilBreak;

    @SerializedName("currentStatus")
    String mCurrentStatus;

    @SerializedName("engineStatus")
    String mEngineStatus;

    @SerializedName("unitId")
    String mUnitId;

    @SerializedName("driverId")
    Long mDriverId;

    @SerializedName("cycleLeftForToday")
    String mCycleLeftForToday;

    @SerializedName("cycleLeftForTomorrow")
    String mCycleLeftForTomorrow;

    @SerializedName("cycleRule")
    String mCycleRule;

    /**
     * rulesFullResult must be non-null. A null current state leaves mCurrentStatus null, and a
     * null vehicle leaves mUnitId null.
     */
    public DriverStatus(RulesFullResult rulesFullResult, String engineStatus,
                        com.syrabex.gorillatrack.model.database.Vehicle vehicle, Long driverId, String cycleRule) {

        mDriveTimeRemaining = String.valueOf(rulesFullResult.getDriveLeftMain());
        mTimeUntilBreak = String.valueOf(rulesFullResult.getUnrestMainLeft());
        mOnDutyTimeRemaining = String.valueOf(rulesFullResult.getOnDutyLeftMain());

        // The state's network name is sent with underscores turned into spaces; for example "A_B"
        // becomes "A B".
        if (rulesFullResult.getCurrentState() != null)
            mCurrentStatus = String.valueOf(rulesFullResult.getCurrentState().getNetworkName().replace("_", " "));

        mEngineStatus = engineStatus;

        // The unit id is the vehicle's database id as text, and that id must be non-null.
        if (vehicle != null)
            mUnitId = vehicle.getId().toString();

        mDriverId = driverId;

        mCycleLeftForToday = String.valueOf(rulesFullResult.getCycleLeftForToday());
        mCycleLeftForTomorrow = String.valueOf(rulesFullResult.getCycleLeftForTomorrow());

        mCycleRule = cycleRule;
    }

    public void setDriveTimeRemaining(String timeRemaining) {
        mDriveTimeRemaining = timeRemaining;
    }

}
