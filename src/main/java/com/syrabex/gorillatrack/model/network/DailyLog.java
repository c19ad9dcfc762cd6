/*
 * Holds one day's driver log in the shape exchanged as JSON, with each field bound to its JSON key
 * by Gson's @SerializedName. createFromDB is the one builder here: it copies scalar fields from a
 * database log, converts each database entry, note and value into its network counterpart, and
 * fills defaults for a missing time zone, cycle rule, distance and co-driver names. Most getters
 * return the stored field as is, but getDailyLogNotes and getDailyLogValues return a new empty
 * array in place of null. isSigned treats the log as signed once it carries a non-empty id, and
 * isNetworkLog always answers true.
 */
package com.syrabex.gorillatrack.model.network;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.syrabex.gorillatrack.model.common.AbstractDailyLog;
import com.syrabex.gorillatrack.model.database.CycleRule;

import java.util.LinkedList;
import java.util.List;

/**
 * Network form of AbstractDailyLog; overrides getDayString, isSigned and isNetworkLog so shared
 * code can tell it apart from a database log.
 */
public class DailyLog extends AbstractDailyLog {



    @SerializedName("id")
    private String mId;
    @SerializedName("day")
    private String mDay;
    @SerializedName("idDriver")
    private Long mDriverId;
    @SerializedName("idCoDriver")
    private Long mCoDriverId;
    @SerializedName("coDrivers")
    private List<User> coDrivers;
    @SerializedName("distance")
    private Double mDistance;
    @SerializedName("status")
    private String mStatus;
    @SerializedName("version")
    private Integer mVersion;//NOT ANDROID VERSION
    @SerializedName("assignerRole")
    private String mAssignerRole;
    @SerializedName("assignerName")
    private String mAssignerName;
    @SerializedName("fromLocation")
    private String mFromLocation;
    @SerializedName("toLocation")
    private String mToLocation;
    @SerializedName("shippingDocs")
    private String mShippingDocs;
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
    @SerializedName("vehilceName")
    private String mVehicleName;
    @SerializedName("trailerName")
    private String mTrailerName;
    @SerializedName("additionalTrailer")
    private String mAdditionalTrailers;


    @SerializedName("deviceType")
    private String mDeviceType;
    @SerializedName("carrierName")
    private String mCarrierName;
    @SerializedName("driverName")
    private String mDriverName;
    @SerializedName("eldAuthValue")
    private String mEldAuthValue;
    @SerializedName("logSigningLocation")
    private String mLogSigningLocation;
    @SerializedName("annotation")
    private String mAnnotation;
    @SerializedName("city")
    private String mCity;
    @SerializedName("state")
    private String mState;
    @SerializedName("deviceVIN")
    private String mDeviceVIN;
    @SerializedName("vehicleIds")
    private String mVehicleIds;
    @SerializedName("vehicleNames")
    private String mVehiclesList;
    @SerializedName("cycleRule")
    private String mCycleRule;
    @SerializedName("timeZoneOffsetFromUtc")
    private String mTimezoneOffsetFromUtc;
    @SerializedName("coDriverNames")
    private String mCoDriverNames;

    /**
     * Co-driver ids travel as an Integer array under coDriverIds, while the single co-driver id
     * above is a Long under idCoDriver; the two are set independently.
     */
    @SerializedName("coDriverIds")
    private Integer[] mCoDriverIds;
    /**
     * Serialized as apiVersion and kept apart from mVersion; being a primitive int, it reads 0
     * when the key is absent rather than null.
     */
    @SerializedName("apiVersion")
    private int mLogVersion;
    /**
     * Package-private, unlike the other fields, but still serialized under timeZone like them.
     */
    @SerializedName("timeZone")
    String mTimeZone;
    @SerializedName("trailerNames")
    private String mTrailerNames;
    @SerializedName("trailerIds")
    private String mTrailerIds;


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
     * Unlike the note and value getters below, this returns the field itself and so may return
     * null.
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

    public DailyLogNote[] getDailyLogNotes() {
        // Falls back to a fresh zero-length array so callers can loop without a null check; each
        // call on a null field allocates a new array.
        return mDailyLogNotes == null ? new DailyLogNote[0] : mDailyLogNotes;
    }

    public DailyLogValue[] getDailyLogValues() {
        return mDailyLogValues == null ? new DailyLogValue[0] : mDailyLogValues;
    }

    public String getEldAuthValue() {
        return mEldAuthValue;
    }

    public String getmVehicleIds() {
        return mVehicleIds;
    }

    public String getmVehiclesList() {
        return mVehiclesList;
    }

    public String getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(String deviceType) {
        mDeviceType = deviceType;
    }

    public void setmCoDriverId(Long mCoDriverId) {
        this.mCoDriverId = mCoDriverId;
    }

    public void setmCodriverFirstName(String mCodriverFirstName) {
        this.mCodriverFirstName = mCodriverFirstName;
    }

    public void setmCodriverLastName(String mCodriverLastName) {
        this.mCodriverLastName = mCodriverLastName;
    }

    public void setmDailyLogEntries(DailyLogEntry[] mDailyLogEntries) {
        this.mDailyLogEntries = mDailyLogEntries;
    }

    public String getmDeviceVIN() {
        return mDeviceVIN;
    }

    public void setmDeviceVIN(String mDeviceVIN) {
        this.mDeviceVIN = mDeviceVIN;
    }

    public String getmLogSigningLocation() {
        return mLogSigningLocation;
    }

    public void setmLogSigningLocation(String mLogSigningLocation) {
        this.mLogSigningLocation = mLogSigningLocation;
    }

    /**
     * These array fields are declared after the accessors, but Gson binds them by annotation like
     * the fields at the top.
     */
    @SerializedName("dailyLogEntries")
    private DailyLogEntry[] mDailyLogEntries;
    @SerializedName("dailyLogNotes")
    private DailyLogNote[] mDailyLogNotes;
    @SerializedName("dailyLogValues")
    private DailyLogValue[] mDailyLogValues;
    /**
     * Written only in createFromDB and given no accessor in this class.
     */
    @SerializedName("editedMiles")
    private Double mEditedMiles;

    public DailyLog() {
    }

    /**
     * Builds a network log from a database log, using timeZone and rule only as fallbacks.
     * log.getDriver() and log.getVehicle() are dereferenced directly, so both must be non-null.
     * The entry, note and value collections are iterated directly, so they must be non-null too,
     * though they may be empty.
     */
    public static DailyLog createFromDB(com.syrabex.gorillatrack.model.database.DailyLog log, String timeZone, CycleRule rule) {
        DailyLog dailyLog = new DailyLog();
        dailyLog.mDay = log.getDay();
        // The log's own time zone wins; the timeZone argument is used only when the stored one is
        // null.
        dailyLog.mTimeZone=log.getmTimeZone()!=null?log.getmTimeZone():timeZone;
        // A stored cycle rule is stringified; otherwise the rule argument is, so rule must be
        // non-null whenever the log has no rule of its own.
        if(log.getCycleRule()!=null)
            dailyLog.mCycleRule = log.getCycleRule().toString();
        else
            dailyLog.mCycleRule = rule.toString();
        dailyLog.mDriverId = log.getDriver().getId();
        dailyLog.mDistance = log.getDistance();
        // A null distance is sent as 0.0, so a log built here always carries a number.
        if (dailyLog.mDistance == null) dailyLog.mDistance = 0.;
        dailyLog.mDeviceType = log.getDeviceType();
        dailyLog.mFromLocation = log.getFromLocation();
        dailyLog.mToLocation = log.getToLocation();
        dailyLog.mNotes = log.getNotes();
        dailyLog.mMainOffice = log.getMainOffice();
        dailyLog.mTerminalLocation = log.getTerminal();
        dailyLog.mVehicleId = log.getVehicle().getId();
        dailyLog.mShippingDocs = log.getShippingDocs();

        List<DailyLogEntry> list = new LinkedList<>();

        dailyLog.mCodriverFirstName = log.getCoDriverFirstName();
        dailyLog.mCodriverLastName = log.getCoDriverLastName();
        dailyLog.mCarrierName = log.getCarrierName();
        dailyLog.mTrailerName = log.getTrailerName();
        dailyLog.mVehicleName = log.getVehicleName();
        dailyLog.mDriverName = log.getDriverName();
        dailyLog.setEldAuthValue(log.getEldAuthValue());
        dailyLog.mAnnotation = log.getAnnotation();
        dailyLog.mCity = log.getCity();
        dailyLog.mState = log.getState();
        dailyLog.mVehiclesList = log.getmVehiclesList();
        dailyLog.mDeviceVIN = log.getmDeviceVIN();

        // Entries keep their source order, because the LinkedList and the toArray call below both
        // preserve insertion order.
        for (com.syrabex.gorillatrack.model.database.DailyLogEntry entry : log.getEntries()) {
            list.add(DailyLogEntry.createFromDB(entry));
        }

        List<DailyLogNote> ListNote = new LinkedList<>();
        List<DailyLogValue> ListValue = new LinkedList<>();
        for (com.syrabex.gorillatrack.model.database.DailyLogNote note : log.getLogNotes()) {
            ListNote.add(DailyLogNote.createFromDb(note));
        }

        for (com.syrabex.gorillatrack.model.database.DailyLogValue value : log.getValues()) {
            ListValue.add(DailyLogValue.createFromDb(value));
        }
        // Arrays are sized from the lists, so an empty source yields zero-length arrays, not null.
        // The null fallbacks in the getters only matter for logs built another way, such as by
        // deserialization.
        dailyLog.mDailyLogEntries = list.toArray(new DailyLogEntry[list.size()]);
        dailyLog.mDailyLogNotes = ListNote.toArray(new DailyLogNote[ListNote.size()]);
        dailyLog.mDailyLogValues = ListValue.toArray(new DailyLogValue[ListValue.size()]);

        // Overwrites the raw co-driver names copied earlier, replacing a null with a single space;
        // for example, a null first name with last name "Lee" gives " " and "Lee".
        dailyLog.mCodriverFirstName = log.getCoDriverFirstName() != null ? log.getCoDriverFirstName() : " ";
        dailyLog.mCodriverLastName = log.getCoDriverLastName() != null ? log.getCoDriverLastName() : " ";
        dailyLog.mTimezoneOffsetFromUtc = log.getTimezoneOffsetFromUtc();
        dailyLog.mVehicleIds = log.getmVehicleIds();
        dailyLog.mLogSigningLocation = log.getLogSigningLocation();
        dailyLog.mEditedMiles = log.getEditedMiles();
        dailyLog.mCoDriverNames = log.getCoDriverNames();
        dailyLog.mCoDriverIds = log.getCoDriverIds();
        dailyLog.mLogVersion = log.getmLogVersion();

        dailyLog.mTrailerIds = log.getmTrailerIds();
        dailyLog.mTrailerNames = log.getmTrailerNames();
        dailyLog.mTrailerIds = log.getmTrailerIds();
        dailyLog.mAdditionalTrailers=log.getmAdditionalTrailers();


        return dailyLog;
    }

    public void setId(String mId) {
        this.mId = mId;
    }

    public String getAnnotation() {
        return mAnnotation;
    }

    @Override
    public String getDayString() {
        // Returns the day string exactly as copied or received, with no parsing or formatting.
        return mDay;
    }

    @Override
    public boolean isSigned() {
        // Signed means the log has an id: null or "" gives false, and any other string gives true.
        return !TextUtils.isEmpty(mId);
    }

    @Override
    public boolean isNetworkLog() {
        // Every instance of this class is a network log, whatever its field values.
        return true;
    }

    public void setEldAuthValue(String mEldAuthValue) {
        this.mEldAuthValue = mEldAuthValue;
    }

    public String getCity() { return mCity; }

    public void setCity(String mCity) { this.mCity = mCity; }

    public String getState() { return mState; }

    public void setState(String state) {this.mState = state;}

    public Integer getVersion() {
        return mVersion;
    }

    public void setVersion(Integer version) {this.mVersion = version;}

    public void setDay(String day) {this.mDay = day; }

    public String getAssignerRole() { return mAssignerRole; }

    public void setAssignerRole(String assignerRole) {this.mAssignerRole = assignerRole;}

    public String getAssignerName() { return mAssignerName; }

    public void setmAssignerName(String assignerName) {this.mAssignerName = assignerName;}

    public String getStatus() {return mStatus; }

    public void setStatus(String status) {this.mStatus = status; }

    public void setmVehicleIds(String mVehicleIds) {
        this.mVehicleIds = mVehicleIds;
    }

    public String getTimezoneOffsetFromUtc() {
        return mTimezoneOffsetFromUtc;
    }

    public void setTimezoneOffsetFromUtc(String timezoneOffsetFromUtc) {mTimezoneOffsetFromUtc = timezoneOffsetFromUtc;}

    public List<User> getCoDrivers() { return coDrivers;}

    public void setCoDrivers(List<User> coDrivers) { this.coDrivers = coDrivers; }

    public String getCoDriverNames() {return mCoDriverNames; }

    public void setCoDriverNames(String coDriverNames) {mCoDriverNames = coDriverNames; }

    public void setmVehiclesList(String mVehiclesList) {
        this.mVehiclesList = mVehiclesList;
    }

    public Integer[] getCoDriverIds() {
        return mCoDriverIds;
    }

    public void setCoDriverIds(Integer[] coDriverIds) {
        mCoDriverIds = coDriverIds;
    }

    public int getmLogVersion() {
        return mLogVersion;
    }

    public void setmLogVersion(int mLogVersion) {
        this.mLogVersion = mLogVersion;
    }

    public String getmTimeZone() {
        return mTimeZone;
    }

    public void setmTimeZone(String mTimeZone) {
        this.mTimeZone = mTimeZone;
    }

    public String getmTrailerNames() {
        return mTrailerNames;
    }

    public void setmTrailerNames(String mTrailerNames) {
        this.mTrailerNames = mTrailerNames;
    }

    public String getmTrailerIds() {
        return mTrailerIds;
    }

    public void setmTrailerIds(String mTrailerIds) {
        this.mTrailerIds = mTrailerIds;
    }

    public String getmAdditionalTrailers() {
        return mAdditionalTrailers;
    }

    public void setmAdditionalTrailers(String mAdditionalTrailers) {
        this.mAdditionalTrailers = mAdditionalTrailers;
    }
}
