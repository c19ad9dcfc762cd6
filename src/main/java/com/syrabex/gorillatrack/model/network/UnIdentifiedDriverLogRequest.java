/*
 * Builds the JSON body that reports an unidentified-driver daily log. The public constructor
 * copies header fields from a database UnIdentifiedDailyLog and turns each of its Driving entries
 * into an inner UnIdentifiedLogEntry. Gson maps the fields to the keys in @SerializedName, and
 * there are no getters, so the object is read only through serialization.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLog;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLogEntry;

import java.util.ArrayList;
import java.util.List;

public class UnIdentifiedDriverLogRequest {

    /**
     * Kept private so no code outside the class can build an empty request, though Gson can still
     * call it reflectively.
     */
    private UnIdentifiedDriverLogRequest() {
    }

    public UnIdentifiedDriverLogRequest(UnIdentifiedDailyLog log) {
        // The id is never copied from the log, so every request built here starts with a null id.
        mId = null;
        mDay = log.getmDay();
        mDistance = log.getmDistance();
        mVehicleId = log.getmVehicle();
        mTimeZone = log.getTimeZone();
        mVehicleName = log.getmVehicleName();
        mEldAuthValue = log.getmEldAuthValue();
        List<UnIdentifiedLogEntry> driverlogItems = new ArrayList<>();

        // Only driving entries are sent
        for (UnIdentifiedDailyLogEntry driverLogEntry : log.getmEntries()) {
            if (driverLogEntry.getmDriverState() == DriverState.Driving) {
                UnIdentifiedLogEntry logEntry = new UnIdentifiedLogEntry(driverLogEntry);
                driverlogItems.add(logEntry);
            }
        }
        // A log with five entries, two of them Driving, gives a two-element array; a log with no
        // Driving entries gives an empty array, not null.
        mDailyLogEntries = driverlogItems.toArray(new UnIdentifiedLogEntry[driverlogItems.size()]);
    }

    @SerializedName("id")
    private String mId;

    @SerializedName("day")
    private String mDay;

    @SerializedName("distance")
    private Double mDistance;

    @SerializedName("idVehicle")
    private Long mVehicleId;

    @SerializedName("timeZone")
    String mTimeZone;

    @SerializedName("vehilceName")
    private String mVehicleName;

    @SerializedName("eldAuthValue")
    private String mEldAuthValue;

    @SerializedName("dailyLogEntries")
    private UnIdentifiedLogEntry[] mDailyLogEntries;

    public class UnIdentifiedLogEntry {

        public UnIdentifiedLogEntry(UnIdentifiedDailyLogEntry logEntry) {
            // The state is sent as the string from getNetworkName(), not as the enum constant.
            mDriverState = logEntry.getmDriverState().getNetworkName();
            mStartTime = logEntry.getmStartTime();
            mEndTime = logEntry.getmEndTime();
            mDistance = logEntry.getmDistance();
            // These assignments overwrite the 0d defaults below, so a null engine-hours or
            // odometer value from the entry is sent as null, not 0.
            mEngineHours = logEntry.getmEngineHours();
            mOdometer = logEntry.getmOdometer();
            // driverId is a primitive long, so a null id is replaced by 0 first; unboxing null
            // directly would throw a NullPointerException.
            driverId = logEntry.getmDriverId()!=null?logEntry.getmDriverId():0;
        }

        @SerializedName("driverState")
        private String mDriverState;

        @SerializedName("startTime")
        private Long mStartTime;

        @SerializedName("endTime")
        private Long mEndTime;

        @SerializedName("distance")
        private Double mDistance;

        @SerializedName("engineHours")
        private Double mEngineHours = 0d;

        @SerializedName("odometer")
        private Double mOdometer = 0d;

        @SerializedName("driverId")
        private long driverId;
    }
}
