/*
 * Holds one timed event in a daily log in the JSON shape exchanged over the network, with each
 * field bound to its key by Gson's @SerializedName. createFromDB builds an entry from a database
 * entry, converting the driver state to its network name and replacing a null or -1 engine hours
 * or odometer with 0. setmEngineHours and setmOdometer apply the same -1-to-0 rule but let null
 * through. getEndTime caps the stored end at 1440, and getStartTime floors the start at 0 and
 * keeps it no later than that capped end, so these getters can differ from the raw stored values.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class DailyLogEntry {

    @SerializedName("eventId")
    private String mEventId;
    @SerializedName("driverState")
    private String mDriverState;
    @SerializedName("startTime")
    private Long mStartTime;
    @SerializedName("endTime")
    private Long mEndTime;
    @SerializedName("location")
    private String mLocation;
    @SerializedName("note")
    private String mNote;
    @SerializedName("distance")
    private Double mDistance;
    /**
     * Starts at 0 so a new entry, or JSON lacking the key, reads 0 rather than null; odometer
     * below follows the same rule.
     */
    @SerializedName("engineHours")
    private Double mEngineHours = 0.;
    @SerializedName("personalUse")
    private Boolean mPersonalUse;
    @SerializedName("metadata")
    private String mMetadata;
    @SerializedName("odometer")
    private Double mOdometer = 0.;
    @SerializedName("fromEld")
    private Boolean mFromEld;
    @SerializedName("readOnly")
    private Boolean mReadOnly;
    @SerializedName("yardMoves")
    private Boolean  mYardMoves;
    @SerializedName("oilFieldWaiting")
    private Boolean mOilFieldWaiting;
    /**
     * The JSON key differs from the field name, and only the key appears in the payload, so the
     * field can be renamed freely while changing the key changes the JSON.
     */
    @SerializedName("malfunctionIndicatorStatus")
    private Boolean mMalfunctionEventOccurred;
    @SerializedName("dataDiagnosticEventIndicatorStatus")
    private Boolean mDataDiagnosticEventOccurred;
    @SerializedName("locationEntryType")
    private String mLocationEntryType;
    @SerializedName("assignerRole")
    private String mAssignerRole;
    @SerializedName("isAOBRDEdit")
    private Boolean mIsAOBRDEdit;
    @SerializedName("vehicleId")
    private Long mVehicleId;
    @SerializedName("endEngineHours")
    private Double mEndEngineHours;
    @SerializedName("adverseCondition")
    private Boolean mAdverseDrivingCondition;
    @SerializedName("nonDotTrip")
    private Boolean mNonDotTripEnabled;
    @SerializedName("agExemption")
    private Boolean mAGExemption;


    public Boolean getFromEld() {
        return mFromEld;
    }


    public Boolean getReadOnly() {
        return mReadOnly;
    }

    public String getMetadata() {
        return mMetadata;
    }

    public Boolean getPersonalUse() {
        return mPersonalUse;
    }

    public String getNote() {
        return mNote;
    }

    public String getLocation() {
        return mLocation;
    }

    /**
     * Returns at most 1440; for example, a stored 1500 reads as 1440. The unboxing throws if
     * mEndTime is null.
     */
    public Long getEndTime() {
        if (mEndTime > 1440) return 1440L;
        return mEndTime;
    }

    /**
     * Clamps against the capped end. Start -5 gives 0. Start 1500 with end 1600 gives 1440, since
     * the end is capped first. The negative check runs before the end check, so a negative end can
     * still produce a negative result.
     */
    public Long getStartTime() {

        if (mStartTime < 0) return 0L;
        if (mStartTime > getEndTime()) return getEndTime();
        return mStartTime;
    }

    public String getDriverState() {
        return mDriverState;
    }

    public Double getDistance() {
        return mDistance;
    }

    public Double getEngineHours() {
        return mEngineHours;
    }

    public Double getOdometer() {
        return mOdometer;
    }

    public String getEventId() {
        return mEventId;
    }

    public Boolean getOilFieldWaiting() {
        return mOilFieldWaiting;
    }

    /**
     * Copies a database entry field by field; entry.getDriverState() must be non-null, since its
     * network name is read directly.
     */
    public static DailyLogEntry createFromDB(com.syrabex.gorillatrack.model.database.DailyLogEntry entry) {

        DailyLogEntry dailyLogEntry = new DailyLogEntry();
        dailyLogEntry.mDriverState = entry.getDriverState().getNetworkName();
        dailyLogEntry.mStartTime = entry.getStartTime();
        dailyLogEntry.mEndTime = entry.getEndTime();
        dailyLogEntry.mLocation = entry.getLocation();
        dailyLogEntry.mNote = entry.getNote();
        dailyLogEntry.mDistance = entry.getDistance();
        dailyLogEntry.mPersonalUse = entry.getPersonalUse();
        dailyLogEntry.mFromEld = entry.getFromEld();
        dailyLogEntry.mReadOnly = entry.getReadOnly();
        // Null and exactly -1.0 both become 0.0, and any other value passes through; for example,
        // 12.5 stays 12.5 and -1.0 becomes 0.0.
        dailyLogEntry.mEngineHours = entry.getEngineHours() == null || entry.getEngineHours().equals(-1.) ? 0. : entry.getEngineHours();
        dailyLogEntry.mOdometer = entry.getOdometer() == null || entry.getOdometer().equals(-1.) ? 0. : entry.getOdometer();
        dailyLogEntry.mEventId = entry.getEventId();
        dailyLogEntry.mYardMoves = entry.getYardMoves();
        dailyLogEntry.mOilFieldWaiting = entry.getOilFieldWaiting();
        // These go through setters that only assign, so they behave like the direct field copies
        // around them.
        dailyLogEntry.setMalfunctionEventOccurred(entry.isMalfunctionEventOccurred());
        dailyLogEntry.setDataDiagnosticEventOccurred(entry.isDataDiagnosticEventOccurred());
        dailyLogEntry.mLocationEntryType=entry.getLocationEntryType();
        dailyLogEntry.mAssignerRole = entry.getmAssignerRole();
        dailyLogEntry.mIsAOBRDEdit = entry.getmIsAOBRDEdit();
        dailyLogEntry.mVehicleId = entry.getmVehicleId();
        dailyLogEntry.mEndEngineHours = entry.getmEndEngineHours();
        dailyLogEntry.mAdverseDrivingCondition = entry.getAdverseDrivingCondition();
        dailyLogEntry.mNonDotTripEnabled = entry.getmNonDotTripEnabled();
        dailyLogEntry.mAGExemption =entry.getAGExemption();
        dailyLogEntry.mMetadata = entry.getMetadata();

        return dailyLogEntry;
    }

    /**
     * Not set by createFromDB, so an entry built there keeps 0 until setDriverId is called.
     */
    private long driverId;

    public long getDriverId() { return driverId; }

    public void setDriverId(long driverId) { this.driverId = driverId;}

    public Boolean getYardMoves() {
        return mYardMoves;
    }

    public void setYardMoves(Boolean yardMoves) {
        mYardMoves = yardMoves;
    }

    public Boolean getMalfunctionEventOccurred() {
        return mMalfunctionEventOccurred;
    }

    public void setMalfunctionEventOccurred(Boolean malfunctionEventOccurred) {
        mMalfunctionEventOccurred = malfunctionEventOccurred;
    }

    public Boolean getDataDiagnosticEventOccurred() {
        return mDataDiagnosticEventOccurred;
    }

    public void setDataDiagnosticEventOccurred(Boolean dataDiagnosticEventOccurred) {
        mDataDiagnosticEventOccurred = dataDiagnosticEventOccurred;
    }

    public String getLocationEntryType() {
        return mLocationEntryType;
    }

    public void setLocationEntryType(String locationEntryType) {
        mLocationEntryType = locationEntryType;
    }

    public void setmDriverState(String mDriverState) {
        this.mDriverState = mDriverState;
    }

    public void setmStartTime(Long mStartTime) {
        this.mStartTime = mStartTime;
    }

    public void setmEndTime(Long mEndTime) {
        this.mEndTime = mEndTime;
    }

    public void setmLocation(String mLocation) {
        this.mLocation = mLocation;
    }

    public void setmDistance(Double mDistance) {
        this.mDistance = mDistance;
    }

    /**
     * Only an exact -1.0 is rewritten to 0.0; a null argument is stored as null, unlike
     * createFromDB, which turns null into 0.
     */
    public void setmEngineHours(Double mEngineHours) {
        //Network log entries should not be able to have -1 values for engine hours
        if (mEngineHours != null && mEngineHours == -1.0) {
            this.mEngineHours = 0.0;
        } else {
            this.mEngineHours = mEngineHours;
        }
    }

    /**
     * Same rule as setmEngineHours: -1.0 becomes 0.0, while null and every other value are stored
     * unchanged.
     */
    public void setmOdometer(Double mOdometer) {
        //Network log entries should not be able to have -1 values for odometer
        if (mOdometer != null && mOdometer == -1.0) {
            this.mOdometer = 0.0;
        } else {
            this.mOdometer = mOdometer;
        }
    }
    public String getmAssignerRole() {
        return mAssignerRole;
    }

    public void setmAssignerRole(String mAssignerRole) {
        this.mAssignerRole = mAssignerRole;
    }

    public Boolean getmIsAOBRDEdit() {
        return mIsAOBRDEdit;
    }

    public void setmIsAOBRDEdit(Boolean mIsAOBRDEdit) {
        this.mIsAOBRDEdit = mIsAOBRDEdit;
    }

    public Long getmVehicleId() {
        return mVehicleId;
    }

    public void setmVehicleId(Long mVehicleId) {
        this.mVehicleId = mVehicleId;
    }

    public Double getmEndEngineHours() {
        return mEndEngineHours;
    }

    public void setmEndEngineHours(Double mEndEngineHours) {
        this.mEndEngineHours = mEndEngineHours;
    }

    public Boolean getAdverseDrivingCondition() {
        return mAdverseDrivingCondition;
    }

    public void setAdverseDrivingCondition(Boolean adverseDrivingCondition) {
        mAdverseDrivingCondition = adverseDrivingCondition;
    }

    /**
     * This class has no setter for this flag, so it is set only by createFromDB or when Gson fills
     * the field.
     */
    public Boolean getmNonDotTripEnabled() {
        return mNonDotTripEnabled;
    }

    public Boolean getAGExemption() { return mAGExemption; }

    public void setAGExemption(Boolean AGExemption) { mAGExemption = AGExemption; }


}
