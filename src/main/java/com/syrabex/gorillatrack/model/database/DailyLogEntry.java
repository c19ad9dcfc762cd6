/*
 * Holds one duty-status period of a daily log as an ORMLite row in the dailyLogEntry table, tied
 * to a DailyLog and optionally to a DailyLogHistory version. Instances are filled in one of three
 * ways: from a network entry, from the entries of an UnIdentifiedDailyLog, or by copying another
 * entry. Many getters hide nulls: flags read as false, and distance and odometer read as 0.0.
 * Driver state is stored as an enum ordinal and decoded with a bounds check. A metadata string
 * keeps a short trail of stamps naming the class and method that last touched the entry, and
 * entries sort by start time.
 */
package com.syrabex.gorillatrack.model.database;

import android.os.Build;
import android.util.Log;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "dailyLogEntry")
public class DailyLogEntry implements Comparable<DailyLogEntry> {
    /**
     * Matches the columnName of the history foreign key below, so query code can name that column
     * without repeating the literal.
     */
    public final static String DAILY_LOG_HISTORY = "idDailyLogHistory";

    /**
     * Column names for query builders. Each one equals the columnName of a field below: some
     * fields use the constant and others repeat the literal, so renaming a column means changing
     * both places.
     */
    public final static String VEHICLE_ID = "vehicleId";
    public static final String END_ENGINE_HOURS = "endEngineHours";
    public final static String NON_DOT_ENABLED = "nonDotTrip";
    public final static String ENGINE_HOURS = "engineHours";
    public final static String ODOMETER = "odometer";
    public final static String EVENT_ID = "eventId";
    public static final String LOCATION_ENTRY_TYPE = "locationEntryType";
    public static final String READ_ONLY = "readOnly";
    public static final String YARD_MOVES = "yardMoves";
    public static final String COLUMN_METADATA = "metadata";

    /**
     * Used directly as the columnName of mAssignerRole, so this constant and the column cannot
     * drift apart.
     */
    public static final String ASSIGNER_ROLES = "assignerRole";
    public static final String IS_AOBRD_EDIT = "isAOBRDEdit";

    /**
     * These match the literal column names of the matching flag fields. They must be kept in step
     * by hand.
     */
    public static final String ADVERSE_DRIVING_CONDITION = "adverseDrivingCondition";
    public static final String AG_EXEMPTION = "aGExemption";
    public static final String PERSONAL_USE = "personalUse";
    public static final String FROM_ELD = "fromEld";
    public static final String OIL_FIELD_WAITING = "oilFieldWaiting";
    public static final String DIAGNOSTIC_EVENT_OCCURRED = "diagnosticEventOccurred";
    public static final String MALFUNCTION_EVENT_OCCURRED = "malfunctionEventOccurred";


    /**
     * Left null on new objects so the database assigns it on insert. copy and createFromNetwork
     * leave it unset, while the unidentified-log conversion sets it explicitly.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;

    @DatabaseField(foreign = true, columnName = "idDailyLog")
    private DailyLog mDailyLog;
    /**
     * The raw column definition replaces ORMLite's default column type and adds a cascade clause.
     * Where the database enforces foreign keys, deleting the referenced dailyLogHistory version
     * also deletes this row. Null means the entry belongs to no history version.
     */
    @DatabaseField(columnDefinition = "integer references dailyLogHistory(version) on delete cascade", canBeNull = true, foreign = true, columnName = DAILY_LOG_HISTORY)
    private DailyLogHistory mDailyLogHistory;

    /**
     * Stores DriverState.ordinal(). Reordering or inserting enum constants changes what
     * already-stored rows mean.
     */
    @DatabaseField(columnName = "driverState")
    private Integer mDriverState;

    @DatabaseField(columnName = "personalUse")
    private Boolean mPersonalUse;

    @DatabaseField(columnName = "fromEld")
    private Boolean mFromEld;

    /**
     * NOT NULL with a database default of 0. The in-memory field can still be null before a save
     * or after the copy paths, which is why its getter treats null as false.
     */
    @DatabaseField(canBeNull = false, columnName = "nonDotTrip", defaultValue="0")
    private Boolean mNonDotTripEnabled;

    @DatabaseField(columnName = "oilFieldWaiting")
    private Boolean mOilFieldWaiting;

    @DatabaseField(columnName = "startTime")
    private Long mStartTime;

    @DatabaseField(columnName = "endTime")
    private Long mEndTime;

    @DatabaseField(columnName = "location")
    private String mLocation;

    @DatabaseField(columnName = "note")
    private String mNote;

    @DatabaseField(columnName = "distance")
    private Double mDistance;

    @DatabaseField(columnName = "readOnly")
    private Boolean mReadOnly;

    @DatabaseField(columnName = "engineHours")
    private Double mEngineHours;

    @DatabaseField(columnName = "odometer")
    private Double mOdometer;

    @DatabaseField(columnName = "eventId")
    private String mEventId;

    @DatabaseField(columnName = "yardMoves")
    private Boolean mYardMoves;

    @DatabaseField(columnName = "diagnosticEventOccurred")
    private Boolean mDataDiagnosticEventOccurred;

    @DatabaseField(canBeNull = false, columnName = "adverseDrivingCondition", defaultValue="0")
    private Boolean mAdverseDrivingCondition;

    @DatabaseField(canBeNull = false, columnName = "aGExemption", defaultValue="0")
    private Boolean mAGExemption;

    @DatabaseField(columnName = "malfunctionEventOccurred")
    private Boolean mMalfunctionEventOccurred;

    /**
     * The AUTO default applies only when the database fills the column. A freshly constructed
     * object holds null here until it is set or loaded.
     */
    @DatabaseField(columnName = "locationEntryType", defaultValue = "AUTO")
    private String mLocationEntryType;

    @DatabaseField(columnName = ASSIGNER_ROLES, defaultValue = "AUTO")
    private String mAssignerRole;

    @DatabaseField(columnName = IS_AOBRD_EDIT)
    private Boolean mIsAOBRDEdit;

    @DatabaseField(columnName = VEHICLE_ID)
    private Long mVehicleId;

    @DatabaseField(columnName = END_ENGINE_HOURS)
    private Double mEndEngineHours;

    /**
     * Free-form trail written by setMetadata. It is copied as-is by copy and by both network
     * factories.
     */
    @DatabaseField(columnName = COLUMN_METADATA)
    private String mMetadata;

    public DailyLogEntry() {}

    /**
     * Links the entry to its daily log only, so the history reference stays null.
     */
    public DailyLogEntry(DailyLog dailyLog) {
        mDailyLog = dailyLog;
    }

    @SuppressWarnings("unused")
    public DailyLogEntry(DailyLogHistory dailyLogHistory) {
        mDailyLogHistory = dailyLogHistory;
    }

    /**
     * Converts each entry of an unidentified log into a DailyLogEntry, adds it to dest and returns
     * that same dest instance.
     */
    @SuppressWarnings("unchecked")
    public static ForeignCollection<DailyLogEntry> createDailyLogEntryFromUnIdentifiedlog(ForeignCollection<DailyLogEntry> dest,
                                                                                          UnIdentifiedDailyLog unIdentifiedDailyLog) {
        // The cast needs getmEntries to return an object that is itself a CloseableIterator.
        // Anything else throws ClassCastException before the try, and then no iterator needs
        // closing.
        CloseableIterator<UnIdentifiedDailyLogEntry> iterator = (CloseableIterator<UnIdentifiedDailyLogEntry>) unIdentifiedDailyLog.getmEntries();
        try {
            while (iterator.hasNext()) {
                UnIdentifiedDailyLogEntry entry = iterator.next();
                DailyLogEntry dailyLogEntry = new DailyLogEntry();
                // Keeps the source row's id. Only state, times, distance, engine hours and
                // odometer are carried over. Location, note and the flags stay null, so the flag
                // getters report false.
                dailyLogEntry.setmId(entry.getmId());
                dailyLogEntry.setDriverStatus(entry.getmDriverState());
                // Stamps the trail with this class, this method name and a fixed line argument,
                // with no comment suffix.
                dailyLogEntry.setMetadata("DailyLogEntry", "createDailyLogEntryFromUnIdentifiedlog", 135);
                dailyLogEntry.setStartTime(entry.getmStartTime());
                dailyLogEntry.setEndTime(entry.getmEndTime());
                dailyLogEntry.setDistance(entry.getmDistance());
                dailyLogEntry.setEngineHours(entry.getmEngineHours());
                dailyLogEntry.setOdometer(entry.getmOdometer());
                // Whatever add does with the new entry depends on the ForeignCollection
                // implementation passed in as dest.
                dest.add(dailyLogEntry);
            }
        } finally {
            // Runs even if the loop throws, so the iterator is always released. A failure while
            // closing is only printed, and the method still returns dest.
            try {
                iterator.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return dest;
    }

    public DailyLog getmDailyLog() {
        return mDailyLog;
    }

    public void setmDailyLog(DailyLog mDailyLog) {
        this.mDailyLog = mDailyLog;
    }

    public Long getId() {
        return mId;
    }

    public DailyLog getDailyLog() {
        return mDailyLog;
    }

    /**
     * Returns null when nothing is stored or the ordinal is out of range. For example, a stored 2
     * with at least three enum values yields values()[2], while -1 or a value equal to
     * values().length yields null.
     */
    public DriverState getDriverState() {
        if (mDriverState != null && mDriverState >= 0 && mDriverState < DriverState.values().length) {
            return DriverState.values()[mDriverState];
        } else {
            return null;
        }
    }

    /**
     * driverState must be non-null, because ordinal() is called on it directly.
     */
    public void setDriverStatus(DriverState driverState) {
        mDriverState = driverState.ordinal();
    }

    public Long getStartTime() {
        return mStartTime;
    }

    public void setStartTime(Long startTime) {
        mStartTime = startTime;
    }

    public Long getEndTime() {
        return mEndTime;
    }

    public void setEndTime(Long endTime) {
        mEndTime = endTime;
    }

    /**
     * Both times must be non-null, since Math.max unboxes them. It returns the later of the two,
     * so an entry with start 1000 and end 900 reports 1000 and never has a negative span.
     */
    public Long getSafeEndTime() {
        return Math.max(mEndTime, mStartTime);
    }

    public String getLocation() {
        return mLocation;
    }

    public void setLocation(String location) {
        mLocation = location;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        mNote = note;
    }

    /**
     * A missing distance reads as 0.0, so callers can sum distances without null checks, but they
     * cannot tell a missing value from a real zero.
     */
    public Double getDistance() {
        if (mDistance == null) {
            return 0.0;
        }
        return mDistance;
    }

    public void setDistance(Double distance) {
        mDistance = distance;
    }

    /**
     * Null counts as false, which turns the nullable column into a plain yes/no answer.
     */
    public boolean getPersonalUse() {
        return mPersonalUse != null && mPersonalUse;
    }

    public void setPersonalUse(Boolean personalUse) {
        mPersonalUse = personalUse;
    }

    /**
     * Declared as Boolean, but never returns null because of the same null-to-false rule.
     */
    public Boolean getFromEld() {
        return mFromEld != null && mFromEld;
    }

    public void setFromEld(Boolean fromEld) {
        mFromEld = fromEld;
    }

    public Boolean getReadOnly() {
        return mReadOnly != null && mReadOnly;
    }

    public void setReadOnly(Boolean readOnly) {
        mReadOnly = readOnly;
    }

    public boolean getOilFieldWaiting() {
        return mOilFieldWaiting != null && mOilFieldWaiting;
    }

    public void setOilFieldWaiting(Boolean oilFieldWaiting) {
        this.mOilFieldWaiting = oilFieldWaiting;
    }

    /**
     * Builds an unsaved entry for dailyLog from a network entry by copying every field
     * one-for-one. The id and history stay null, so saving the entry inserts a new row.
     */
    public static DailyLogEntry createFromNetwork(com.syrabex.gorillatrack.model.network.DailyLogEntry dailyLogEntry,
                                                  DailyLog dailyLog) {
        DailyLogEntry entry = new DailyLogEntry();
        entry.mDailyLog = dailyLog;
        // Relies on DriverState.fromString returning a value. A null from it would throw
        // NullPointerException at ordinal().
        entry.mDriverState = DriverState.fromString(dailyLogEntry.getDriverState()).ordinal();
        entry.mStartTime = dailyLogEntry.getStartTime();
        entry.mEndTime = dailyLogEntry.getEndTime();
        entry.mDistance = dailyLogEntry.getDistance();
        entry.mLocation = dailyLogEntry.getLocation();
        entry.mNote = dailyLogEntry.getNote();
        entry.mPersonalUse = dailyLogEntry.getPersonalUse();
        entry.mFromEld = dailyLogEntry.getFromEld();
        entry.mReadOnly = dailyLogEntry.getReadOnly();
        entry.mEngineHours = dailyLogEntry.getEngineHours();
        entry.mOdometer = dailyLogEntry.getOdometer();
        entry.mEventId = dailyLogEntry.getEventId();
        entry.mYardMoves = dailyLogEntry.getYardMoves();
        entry.mOilFieldWaiting = dailyLogEntry.getOilFieldWaiting();
        entry.mAdverseDrivingCondition = dailyLogEntry.getAdverseDrivingCondition();
        entry.mAGExemption = dailyLogEntry.getAGExemption();
        // These two flags go through their setters, while the rest are written straight to the
        // fields. The effect is the same either way.
        entry.setDataDiagnosticEventOccurred(dailyLogEntry.getDataDiagnosticEventOccurred());
        entry.setMalfunctionEventOccurred(dailyLogEntry.getMalfunctionEventOccurred());
        entry.mLocationEntryType = dailyLogEntry.getLocationEntryType();

        entry.mAssignerRole = dailyLogEntry.getmAssignerRole();
        entry.mIsAOBRDEdit = dailyLogEntry.getmIsAOBRDEdit();
        entry.mVehicleId = dailyLogEntry.getmVehicleId();
        entry.mEndEngineHours = dailyLogEntry.getmEndEngineHours();
        entry.mNonDotTripEnabled = dailyLogEntry.getmNonDotTripEnabled();
        entry.mMetadata = dailyLogEntry.getMetadata();
        return entry;
    }

    /**
     * Orders entries by ascending start time. Both start times must be non-null, or unboxing
     * throws NullPointerException.
     */
    @Override
    public int compareTo(DailyLogEntry dailyLogEntry) {
        return mStartTime.compareTo(dailyLogEntry.mStartTime);
    }

    /**
     * Same field-by-field mapping as the two-argument overload, but it also links the entry to a
     * DailyLogHistory version.
     */
    public static DailyLogEntry createFromNetwork(com.syrabex.gorillatrack.model.network.DailyLogEntry dailyLogEntry,
                                                  DailyLog dailyLog, DailyLogHistory dailyLogHistory) {
        DailyLogEntry entry = new DailyLogEntry();
        entry.mDailyLog = dailyLog;
        entry.mDailyLogHistory = dailyLogHistory;
        entry.mDriverState = DriverState.fromString(dailyLogEntry.getDriverState()).ordinal();
        entry.mStartTime = dailyLogEntry.getStartTime();
        entry.mEndTime = dailyLogEntry.getEndTime();
        entry.mDistance = dailyLogEntry.getDistance();
        entry.mLocation = dailyLogEntry.getLocation();
        entry.mNote = dailyLogEntry.getNote();
        entry.mPersonalUse = dailyLogEntry.getPersonalUse();
        entry.mFromEld = dailyLogEntry.getFromEld();
        entry.mReadOnly = dailyLogEntry.getReadOnly();
        entry.mEngineHours = dailyLogEntry.getEngineHours();
        entry.mOdometer = dailyLogEntry.getOdometer();
        entry.mEventId = dailyLogEntry.getEventId();
        entry.mYardMoves = dailyLogEntry.getYardMoves();
        entry.mOilFieldWaiting = dailyLogEntry.getOilFieldWaiting();
        entry.mAdverseDrivingCondition = dailyLogEntry.getAdverseDrivingCondition();
        entry.mAGExemption = dailyLogEntry.getAGExemption();
        entry.setDataDiagnosticEventOccurred(dailyLogEntry.getDataDiagnosticEventOccurred());
        entry.setMalfunctionEventOccurred(dailyLogEntry.getMalfunctionEventOccurred());
        entry.mLocationEntryType = dailyLogEntry.getLocationEntryType();

        entry.mAssignerRole = dailyLogEntry.getmAssignerRole();
        entry.mIsAOBRDEdit = dailyLogEntry.getmIsAOBRDEdit();
        entry.mVehicleId = dailyLogEntry.getmVehicleId();
        entry.mEndEngineHours = dailyLogEntry.getmEndEngineHours();
        entry.mNonDotTripEnabled = dailyLogEntry.getmNonDotTripEnabled();
        entry.mMetadata = dailyLogEntry.getMetadata();
        return entry;
    }

    /**
     * Unlike getOdometer, this returns the raw value, so callers must handle null.
     */
    public Double getEngineHours() {
        return mEngineHours;
    }

    public void setEngineHours(Double mEngineHours) {
        this.mEngineHours = mEngineHours;
    }

    public Double getOdometer() {
        if (mOdometer == null) {
            return 0.0;
        }
        return mOdometer;
    }

    public void setOdometer(Double mOdometer) {
        this.mOdometer = mOdometer;
    }

    public String getEventId() {
        return mEventId;
    }

    public void setEventId(String mEventId) {
        this.mEventId = mEventId;
    }

    public boolean getYardMoves() {
        return mYardMoves != null && mYardMoves;
    }

    public void setYardMoves(Boolean yardMoves) {
        mYardMoves = yardMoves;
    }

    public void setDataDiagnosticEventOccurred(Boolean mDataDiagnosticEventOccurred) {
        this.mDataDiagnosticEventOccurred = mDataDiagnosticEventOccurred;
    }

    /**
     * Returns the stored value unchanged, so unlike most flags here it can be null.
     */
    public Boolean isDataDiagnosticEventOccurred() {
        return mDataDiagnosticEventOccurred;
    }

    public void setMalfunctionEventOccurred(Boolean mMalfunctionEventOccurred) {
        this.mMalfunctionEventOccurred = mMalfunctionEventOccurred;
    }

    public Boolean isMalfunctionEventOccurred() {
        return mMalfunctionEventOccurred;
    }

    public DailyLogHistory getDailyLogHistory() {
        return mDailyLogHistory;
    }

    public void setDailyLogHistory(DailyLogHistory dailyLogHistory) {
        mDailyLogHistory = dailyLogHistory;
    }

    public void setmId(Long mId) {
        this.mId = mId;
    }

    /**
     * Makes a new, unsaved entry that shares the same DailyLog reference. It does not carry the id
     * or the history link, so saving it adds a separate row.
     */
    public DailyLogEntry copy() {
        DailyLogEntry dailyLogEntry = new DailyLogEntry();
        dailyLogEntry.mDailyLog = mDailyLog;
        dailyLogEntry.mDriverState = mDriverState;
        dailyLogEntry.mStartTime = mStartTime;
        dailyLogEntry.mEndTime = mEndTime;
        dailyLogEntry.mDistance = mDistance;
        dailyLogEntry.mLocation = mLocation;
        dailyLogEntry.mNote = mNote;
        dailyLogEntry.mPersonalUse = mPersonalUse;
        dailyLogEntry.mFromEld = mFromEld;
        dailyLogEntry.mReadOnly = mReadOnly;
        dailyLogEntry.mYardMoves = mYardMoves;
        dailyLogEntry.mEngineHours = mEngineHours;
        dailyLogEntry.mOdometer = mOdometer;
        dailyLogEntry.mEventId = mEventId;
        dailyLogEntry.mOilFieldWaiting = mOilFieldWaiting;
        dailyLogEntry.mLocationEntryType = mLocationEntryType;
        dailyLogEntry.mAssignerRole = mAssignerRole;
        dailyLogEntry.mIsAOBRDEdit = mIsAOBRDEdit;
        dailyLogEntry.mVehicleId = mVehicleId;
        dailyLogEntry.mEndEngineHours = mEndEngineHours;
        dailyLogEntry.mAdverseDrivingCondition = mAdverseDrivingCondition;
        dailyLogEntry.mNonDotTripEnabled = mNonDotTripEnabled;
        dailyLogEntry.mAGExemption = mAGExemption;
        dailyLogEntry.mMetadata = mMetadata;
        return dailyLogEntry;
    }

    public String getLocationEntryType() {
        return mLocationEntryType;
    }

    public void setLocationEntryType(String locationEntryType) {
        this.mLocationEntryType = locationEntryType;
    }

    public String getmAssignerRole() {
        return mAssignerRole;
    }

    public void setmAssignerRole(String assignerRole) {
        mAssignerRole = assignerRole;
    }

    /**
     * A missing value reads as false.
     */
    public Boolean getmIsAOBRDEdit() {
        return mIsAOBRDEdit == null ? false : mIsAOBRDEdit;
    }

    public void setmIsAOBRDEdit(Boolean AOBRDEdit) {
        mIsAOBRDEdit = AOBRDEdit;
    }

    public Long getmVehicleId() {
        return mVehicleId;
    }

    public void setmVehicleId(Long vehicleId) {
        this.mVehicleId = vehicleId;
    }

    public Double getmEndEngineHours() {
        return mEndEngineHours;
    }

    public void setmEndEngineHours(Double endEngineHours) {
        this.mEndEngineHours = endEngineHours;
    }

    public boolean getAdverseDrivingCondition() {
        return mAdverseDrivingCondition != null && mAdverseDrivingCondition;
    }

    public void setAdverseDrivingCondition(Boolean adverseDrivingCondition) {
        this.mAdverseDrivingCondition = adverseDrivingCondition;
    }

    public Boolean getmNonDotTripEnabled() {
        return mNonDotTripEnabled==null ? false : mNonDotTripEnabled;
    }

    public void setmNonDotTripEnabled(Boolean mNonDotTripEnabled) {
        this.mNonDotTripEnabled = mNonDotTripEnabled;
    }

    /**
     * Returns the raw wrapper, so null can come back here even though the column is NOT NULL.
     */
    public Boolean getAGExemption() {
        return mAGExemption;
    }

    public void setAGExemption(Boolean AGExemption) {
        this.mAGExemption = AGExemption;
    }

    /**
     * Adds a stamp made of the current time in milliseconds, the class name, the method name, the
     * line argument and Build.DEVICE, joined by double underscores. A non-empty comment is
     * appended after another double underscore.
     */
    public void setMetadata(String classname, String methodName, int line, String comment) {
        // The length is checked before appending. A 50-character trail is therefore kept and grows
        // past 60 with the new stamp. The next call then finds it longer than 60, drops it and
        // starts again from a single stamp.
        if (mMetadata == null || mMetadata.length() > 60) {
            mMetadata = "";
        }
            else mMetadata += " ";
        mMetadata += System.currentTimeMillis() + "__" + classname+"__"
                +methodName+"__"+line+"__"+Build.DEVICE;
        // A null or empty comment adds nothing, so no trailing separator is left behind.
        if (comment != null && comment.length() > 0) mMetadata += "__"+comment;
        // Logs the whole trail on every call under the EntryMetadata tag.
        Log.d("EntryMetadata", mMetadata);
    }

    /**
     * Passes an empty comment, so the stamp ends with the device name.
     */
    public void setMetadata(String className, String methodName, int line) {
        setMetadata(className, methodName, line, "");
    }

    public String getMetadata() {
        return mMetadata;
    }
}
