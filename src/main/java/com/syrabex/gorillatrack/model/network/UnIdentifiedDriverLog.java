/*
 * Network form of an unidentified-driver daily log. It is built from a stored
 * UnIdentifiedDailyLog, whose entries become the nested UnIdentifiedLogEntry type. The public
 * constructor copies the day, vehicle, time zone, distance, vehicle name, ELD auth value and
 * from/to locations, leaves the ID null, and filters the entries by driver state. Each field has a
 * getter and a setter, so the payload can be adjusted after it is built. The private no-arg
 * constructor gives Gson a way to create instances when it reads the same shape.
 */
package com.syrabex.gorillatrack.model.network;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLog;
import com.syrabex.gorillatrack.model.database.UnIdentifiedDailyLogEntry;

import java.util.ArrayList;
import java.util.List;

public class UnIdentifiedDriverLog {
    /**
     * These constants hold the same strings as the JSON keys of mFromLocation and mToLocation, for
     * code that refers to those keys by name.
     */
    public static final String FROM_LOCATION = "fromLocation";
    public static final String TO_LOCATION = "toLocation";

    @SerializedName("id")
    private String mId;

    @SerializedName("day")
    private String mDay;

    @SerializedName("idVehicle")
    private Long mVehicleId;

    @SerializedName("timeZone")
    String mTimeZone;

    @SerializedName("distance")
    private Double mDistance;

    @SerializedName("dailyLogEntries")
    private UnIdentifiedLogEntry[] mDailyLogEntries;

    @SerializedName("eldAuthValue")
    private String mEldAuthValue;

    /**
     * This key must match the server's key exactly, so editing the string changes the wire format.
     */
    @SerializedName("vehilceName")
    private String mVehicleName;

    @SerializedName("fromLocation")
    private String mFromLocation;

    @SerializedName("toLocation")
    private String mToLocation;

    /**
     * Private, so code builds logs only from a stored log, while Gson can still use this
     * constructor through reflection.
     */
    private UnIdentifiedDriverLog() {
    }

    public UnIdentifiedDriverLog(UnIdentifiedDailyLog log) {
        // Each newly built log starts without an ID; setmId can assign one later.
        mId = null;
        mDay = log.getmDay();
        mDistance = log.getmDistance();
        mVehicleId = log.getmVehicle();
        mTimeZone = log.getTimeZone();
        mVehicleName = log.getmVehicleName();
        mEldAuthValue = log.getmEldAuthValue();
        mFromLocation = log.getmFromLocation();
        mToLocation = log.getmToLocation();
        Log.i("UD", "Creating UD Logs to sent with ELD value -->" + log.getmEldAuthValue());
        List<UnIdentifiedLogEntry> entries = new ArrayList<>();
        // The stored log must return a non-null entry list.
        for (UnIdentifiedDailyLogEntry entry : log.getmEntries()) {
            // Only Driving state entries are sent
            if (entry.getmDriverState() == DriverState.Driving)
                entries.add(new UnIdentifiedLogEntry(entry));
        }
        // The array is sized to the entries that were kept, so it is empty rather than null when
        // no entry is Driving. For example, entries [Driving, another state, Driving] give two
        // items, kept in their original order.
        mDailyLogEntries = entries.toArray(new UnIdentifiedLogEntry[entries.size()]);
    }

    public String getmDay() {
        return mDay;
    }

    public void setmDay(String mDay) {
        this.mDay = mDay;
    }

    public String getmId() {
        return mId;
    }

    public void setmId(String mId) {
        this.mId = mId;
    }

    public String getmTimeZone() {
        return mTimeZone;
    }

    public void setmTimeZone(String mTimeZone) {
        this.mTimeZone = mTimeZone;
    }

    public Long getmVehicleId() {
        return mVehicleId;
    }

    public void setmVehicleId(Long mVehicleId) {
        this.mVehicleId = mVehicleId;
    }

    public Double getmDistance() {
        return mDistance;
    }

    public void setmDistance(Double mDistance) {
        this.mDistance = mDistance;
    }

    public UnIdentifiedLogEntry[] getmDailyLogEntries() {
        return mDailyLogEntries;
    }

    public void setmDailyLogEntries(UnIdentifiedLogEntry[] mDailyLogEntries) {
        this.mDailyLogEntries = mDailyLogEntries;
    }

    public String getmEldAuthValue() {
        return mEldAuthValue;
    }

    public void setmEldAuthValue(String mEldAuthValue) {
        this.mEldAuthValue = mEldAuthValue;
    }

    public String getmVehicleName() {
        return mVehicleName;
    }

    public void setmVehicleName(String mVehicleName) {
        this.mVehicleName = mVehicleName;
    }

    public String getmFromLocation() {
        return mFromLocation;
    }

    public void setmFromLocation(String mFromLocation) {
        this.mFromLocation = mFromLocation;
    }

    public String getmToLocation() {
        return mToLocation;
    }

    public void setmToLocation(String mToLocation) {
        this.mToLocation = mToLocation;
    }

    /**
     * Non-static inner class, so each entry is bound to an enclosing UnIdentifiedDriverLog
     * instance; the outer constructor supplies that instance implicitly.
     */
    public class UnIdentifiedLogEntry {

        @SerializedName("driverState")
        private String mDriverState;

        @SerializedName("startTime")
        private Long mStartTime;

        @SerializedName("endTime")
        private Long mEndTime;

        @SerializedName("distance")
        private Double mDistance;

        /**
         * The 0 default holds only until the constructor runs, because the constructor overwrites
         * it with the stored value, which may be null.
         */
        @SerializedName("engineHours")
        private Double mEngineHours = 0d;

        @SerializedName("odometer")
        private Double mOdometer = 0d;

        /**
         * A primitive long, so it always serializes as a number and cannot be null.
         */
        @SerializedName("driverId")
        private long driverId;

        @SerializedName("location")
        private String mLocation;

        public UnIdentifiedLogEntry(UnIdentifiedDailyLogEntry entry) {
            // The stored state must be non-null. The outer constructor only passes Driving
            // entries, so that path always meets this rule.
            mDriverState = entry.getmDriverState().getNetworkName();
            mStartTime = entry.getmStartTime();
            mEndTime = entry.getmEndTime();
            mDistance = entry.getmDistance();
            mEngineHours = entry.getmEngineHours();
            mOdometer = entry.getmOdometer();
            // A null stored driver ID becomes 0; for example, getmDriverId() returning null gives
            // driverId 0.
            driverId = entry.getmDriverId() != null ? entry.getmDriverId() : 0;
            mLocation = entry.getmLocation();
        }

        public String getmDriverState() {
            return mDriverState;
        }

        public void setmDriverState(String mDriverState) {
            this.mDriverState = mDriverState;
        }

        public Long getmStartTime() {
            return mStartTime;
        }

        public void setmStartTime(Long mStartTime) {
            this.mStartTime = mStartTime;
        }

        public Long getmEndTime() {
            return mEndTime;
        }

        public void setmEndTime(Long mEndTime) {
            this.mEndTime = mEndTime;
        }

        public Double getmDistance() {
            return mDistance;
        }

        public void setmDistance(Double mDistance) {
            this.mDistance = mDistance;
        }

        public Double getmEngineHours() {
            return mEngineHours;
        }

        public void setmEngineHours(Double mEngineHours) {
            this.mEngineHours = mEngineHours;
        }

        public Double getmOdometer() {
            return mOdometer;
        }

        public void setmOdometer(Double mOdometer) {
            this.mOdometer = mOdometer;
        }

        public long getDriverId() {
            return driverId;
        }

        public void setDriverId(long driverId) {
            this.driverId = driverId;
        }

        public String getmLocation() {
            return mLocation;
        }

        public void setmLocation(String mLocation) {
            this.mLocation = mLocation;
        }
    }
}
