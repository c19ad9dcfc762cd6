/*
 * Gson-mapped network form of one day's driver log, holding identity, trip details, names and
 * three child arrays of entries, notes and values. createFromDB builds it from the database form
 * of the same log: it copies the scalar fields, then converts each database entry, note and value
 * through that child type's own factory. Its getters read the copied state; the notes and values
 * getters turn a missing array into an empty one, but the entries getter can return null. The
 * AbstractDailyLog overrides mark every instance as a network log and treat it as signed once it
 * has a non-empty id.
 */
package com.syrabex.gorillatrack.model.network;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.syrabex.gorillatrack.model.common.AbstractDailyLog;
import com.syrabex.gorillatrack.model.database.CycleRule;

import java.util.LinkedList;
import java.util.List;

public class DailyLogHistory extends AbstractDailyLog {

    @SerializedName("id")
    private String mId;

    @SerializedName("day")
    private String mDay;

    @SerializedName("idDriver")
    private Long mDriverId;

    @SerializedName("idCoDriver")
    private Long mCoDriverId;

    @SerializedName("distance")
    private Double mDistance;

    @SerializedName("fromLocation")
    private String mFromLocation;

    @SerializedName("toLocation")
    private String mToLocation;

    @SerializedName("shippingDocs")
    private String mShippingDocs;

    @SerializedName("cycleRule")
    private String mCycleRule;

    @SerializedName("notes")
    private String mNotes;

    @SerializedName("mainOffice")
    private String mMainOffice;

    @SerializedName("terminal")
    private String mTerminalLocation;

    @SerializedName("idVehicle")
    private Long mVehicleId;

    @SerializedName("codriverFirstName")
    private String mCodriverFirstName;

    @SerializedName("codriverLastName")
    private String mCodriverLastName;

    @SerializedName("carrierName")
    private String mCarrierName;

    @SerializedName("trailerName")
    private String mTrailerName;

    /**
     * The JSON key is matched exactly as spelled, so changing it changes which server field fills
     * this value.
     */
    @SerializedName("vehilceName")
    private String mVehicleName;

    @SerializedName("driverName")
    private String mDriverName;

    @SerializedName("eldAuthValue")
    private String mEldAuthValue;

    @SerializedName("annotation")
    private String mAnnotation;

    @SerializedName("dailyLogEntries")
    private DailyLogEntry[] mDailyLogEntries;

    @SerializedName("dailyLogNotes")
    private DailyLogNote[] mDailyLogNotes;

    @SerializedName("dailyLogValues")
    private DailyLogValue[] mDailyLogValues;

    /**
     * Package-private with no getter in this class; createFromDB sets it from its time-zone
     * argument.
     */
    @SerializedName("timeZone")
    String mTimeZone;

    @SerializedName("city")
    private String mCity;

    @SerializedName("state")
    private String mState;

    @SerializedName("version")
    private Integer mVersion;

    public String getId() {
        return mId;
    }

    public String getDay() {
        return mDay;
    }

    public Long getDriverId() {
        return mDriverId;
    }

    public Long getCoDriverId() {
        return mCoDriverId;
    }

    public Double getDistance() {
        return mDistance;
    }

    public String getFromLocation() {
        return mFromLocation;
    }

    public String getToLocation() {
        return mToLocation;
    }

    public String getShippingDocs() {
        return mShippingDocs;
    }

    public String getNotes() {
        return mNotes;
    }

    public String getMainOffice() {
        return mMainOffice;
    }

    public String getTerminalLocation() {
        return mTerminalLocation;
    }

    public Long getVehicleId() {
        return mVehicleId;
    }

    /**
     * Unlike the notes and values getters, this returns null when the source had no entry list.
     */
    public DailyLogEntry[] getDailyLogEntries() {
        return mDailyLogEntries;
    }

    public String getCodriverLastName() {
        return mCodriverLastName;
    }

    public String getCodriverFirstName() {
        return mCodriverFirstName;
    }

    public String getVehicleName() {
        return mVehicleName;
    }

    public String getTrailerName() {
        return mTrailerName;
    }

    public String getCarrierName() {
        return mCarrierName;
    }

    public String getDriverName() {
        return mDriverName;
    }

    public String getCycleRule() {
        return mCycleRule;
    }

    /**
     * A null array, from JSON with no notes or from a database copy with no note list, becomes a
     * new empty array, so callers can loop without a null check.
     */
    public DailyLogNote[] getDailyLogNotes() {
        if (mDailyLogNotes == null) {
            return new DailyLogNote[]{};
        } else {
            return mDailyLogNotes;
        }
    }

    public DailyLogValue[] getDailyLogValues() {
        if (mDailyLogValues == null) {
            return new DailyLogValue[]{};
        } else {
            return mDailyLogValues;
        }
    }

    public String getEldAuthValue() {
        return mEldAuthValue;
    }

    /**
     * Copies the database log field by field into a new instance. It dereferences copy.getId(),
     * copy.getDriver() and copy.getVehicle(), so all three must be non-null. When the database log
     * has no cycle rule, driverRule supplies it and must then be non-null. The three child arrays
     * stay null when their source list is null, and are otherwise filled in source order.
     */
    public static DailyLogHistory createFromDB(com.syrabex.gorillatrack.model.database.DailyLogHistory copy, String copyTimeZone, CycleRule driverRule) {
        DailyLogHistory history = new DailyLogHistory();
        history.setId(copy.getId().toString());
        history.mDay = copy.getDay();
        history.mTimeZone = copyTimeZone;

        if (copy.getCycleRule() != null) {
            history.mCycleRule = copy.getCycleRule().toString();
        } else {
            history.mCycleRule = driverRule.toString();
        }

        history.mDriverId = copy.getDriver().getId();
        history.mDistance = copy.getDistance();
        // A missing distance is stored as 0.0, so the network copy always carries a number here.
        if (history.mDistance == null) {
            history.mDistance = 0.0;
        }
        history.mFromLocation = copy.getFromLocation();
        history.mToLocation = copy.getToLocation();
        history.mNotes = copy.getNotes();
        history.mMainOffice = copy.getMainOffice();
        history.mTerminalLocation = copy.getTerminal();
        history.mVehicleId = copy.getVehicle().getId();
        history.mShippingDocs = copy.getShippingDocs();
        List<DailyLogEntry> entryList = new LinkedList<>();
        history.mCodriverFirstName = copy.getCoDriverFirstName();
        history.mCodriverLastName = copy.getCoDriverLastName();
        history.mCarrierName = copy.getCarrierName();
        history.mTrailerName = copy.getTrailerName();
        history.mVehicleName = copy.getVehicleName();
        history.mDriverName = copy.getDriverName();
        // Goes through the public setter rather than the field; both end up setting mEldAuthValue.
        history.setEldAuthValue(copy.getEldAuthValue());
        history.mAnnotation = copy.getAnnotation();
        history.mCity = copy.getCity();
        history.mState = copy.getState();

        List<DailyLogNote> dailyLogNotes = new LinkedList<>();
        List<DailyLogValue> dailyLogValues = new LinkedList<>();

        if (copy.getEntries() != null) {
            for (com.syrabex.gorillatrack.model.database.DailyLogEntry entry : copy.getEntries()) {
                entryList.add(DailyLogEntry.createFromDB(entry));
            }
            // The array length matches the converted list, so each database entry gives exactly
            // one network entry.
            history.mDailyLogEntries = entryList.toArray(new DailyLogEntry[entryList.size()]);
        }

        if (copy.getLogNotes() != null) {
            for (com.syrabex.gorillatrack.model.database.DailyLogNote note : copy.getLogNotes()) {
                dailyLogNotes.add(DailyLogNote.createFromDb(note));
            }
            history.mDailyLogNotes = dailyLogNotes.toArray(new DailyLogNote[dailyLogNotes.size()]);
        }

        if (copy.getValues() != null) {
            for (com.syrabex.gorillatrack.model.database.DailyLogValue value : copy.getValues()) {
                dailyLogValues.add(DailyLogValue.createFromDb(value));
            }
            history.mDailyLogValues = dailyLogValues.toArray(new DailyLogValue[dailyLogValues.size()]);
        }

        // These lines give the final co-driver names, overriding the raw copies made above: a null
        // name becomes a single space.
        history.mCodriverFirstName = copy.getCoDriverFirstName() == null ? " " : copy.getCoDriverFirstName();
        history.mCodriverLastName = copy.getCoDriverLastName() == null ? " " : copy.getCoDriverLastName();

        // With no database version the field keeps its default of null.
        if (copy.getVersion() != null) {
            history.mVersion = copy.getVersion();
        }
        return history;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getAnnotation() {
        return mAnnotation;
    }

    @Override
    public String getDayString() {
        return mDay;
    }

    @Override
    public boolean isNetworkLog() {
        return true;
    }

    @Override
    public boolean isSigned() {
        // Signed means only that the id is non-empty; a null or "" id counts as unsigned.
        return !TextUtils.isEmpty(mId);
    }

    public void setEldAuthValue(String eldAuthValue) {
        this.mEldAuthValue = eldAuthValue;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        this.mCity = city;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        this.mState = state;
    }

    public Integer getVersion() {
        return mVersion;
    }

    public void setVersion(Integer version) {
        this.mVersion = version;
    }

}
