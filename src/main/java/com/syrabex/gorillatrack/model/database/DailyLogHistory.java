/*
 * Maps one snapshot of a daily log onto the "dailyLogHistory" table through ORMLite annotations,
 * with eager child collections of entries, values and notes. createFromDailyLog builds a snapshot
 * by copying a DailyLog's header fields, cycle rule, id, entry collection and note collection; the
 * values collection is not set there. Signing state lives in two fields that work together:
 * applySign sets externalId only when it is absent, invalidate clears it and raises the
 * invalidated flag, and isSigned reports true while either is present. The cycle rule is stored as
 * a CycleRule ordinal and converted back on read.
 */
package com.syrabex.gorillatrack.model.database;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrabex.gorillatrack.model.common.AbstractDailyLog;

@SuppressWarnings("ALL")
@DatabaseTable(tableName = "dailyLogHistory")
public class DailyLogHistory extends AbstractDailyLog {
    public static final String FIELD_NAME_DAY = "day";
    public static final String FIELD_NAME_EXTERNAL_ID = "externalId";
    public static final String FIELD_NAME_ID_DRIVER = "idDriver";
    public static final String FIELD_NAME_CYCLE_RULE = "cycleRule";
    public static final String PENDING = "pending";
    public static final String INVALIDATED = "invalidated";
    public static final String CO_DRIVER_FIRST_NAME = "coDriverFirstName";
    public static final String CO_DRIVER_LAST_NAME = "coDriverLastName";

    public static final String ELD_AUTH_VALUE = "eldAuthValue";
    public static final String ANNOTATION = "annotation";
    public static final String LOG_VERSION = "version";

    /**
     * Eager foreign collections are filled together with this row whenever it is queried, so
     * loading many snapshots also loads all their children.
     */
    @ForeignCollectionField(eager = true)
    ForeignCollection<DailyLogEntry> mEntries;
    @ForeignCollectionField(eager = true)
    ForeignCollection<DailyLogValue> mValues;
    @ForeignCollectionField(eager = true)
    ForeignCollection<DailyLogNote> mLogNotes;

    /**
     * The generated key column is named "version", so the database assigns a new number to each
     * snapshot row on create, while mId only carries the id copied from the source log.
     */
    @DatabaseField(generatedId = true, columnName = LOG_VERSION)
    private Integer mVersion;

    @DatabaseField(columnName = "vehilceName")
    private String mVehicleName;
    @DatabaseField(columnName = "trailerName")
    private String mTrailerName;
    @DatabaseField(columnName = "carrierName")
    private String mCarrierName;
    @DatabaseField(columnName = "driverName")
    private String mDriverName;
    @DatabaseField(columnName = "mainOffice")
    private String mMainOffice;
    @DatabaseField(columnName = "terminal")
    private String mTerminal;
    /**
     * A plain column, not the key: createFromDailyLog fills it with the source DailyLog's id, and
     * nothing here makes it unique, so one log id can appear in several history rows.
     */
    @DatabaseField(columnName = "id")
    private Long mId;
    @DatabaseField(columnName = "notes")
    private String mNotes;
    @DatabaseField(columnName = "shippingDocs")
    private String mShippingDocs;
    /**
     * Three states: null on a snapshot that was never signed or invalidated through this class,
     * false after applySign, true after invalidate.
     */
    @DatabaseField(columnName = INVALIDATED)
    private Boolean mInvalidated;
    @DatabaseField(columnName = CO_DRIVER_FIRST_NAME)
    private String mCoDriverFirstName;
    @DatabaseField(columnName = CO_DRIVER_LAST_NAME)
    private String mCoDriverLastName;
    @DatabaseField(columnName = FIELD_NAME_DAY)
    private String mDay;
    @DatabaseField(columnName = "toLocation")
    private String mToLocation;
    @DatabaseField(columnName = "fromLocation")
    private String mFromLocation;
    @DatabaseField(columnName = "distance")
    private Double mDistance;
    /**
     * Stored as the CycleRule ordinal; getCycleRule indexes CycleRule.values() with it, so
     * reordering the CycleRule constants changes the meaning of rows already saved.
     */
    @DatabaseField(columnName = FIELD_NAME_CYCLE_RULE)
    private Integer mCycleRule;
    @DatabaseField(columnName = ELD_AUTH_VALUE)
    private String mEldAuthValue;
    @DatabaseField(columnName = ANNOTATION)
    private String mAnnotation;
    @DatabaseField(columnName = FIELD_NAME_EXTERNAL_ID)
    private String mExternalId;
    @DatabaseField(columnName = "city")
    private String mCity;
    @DatabaseField(columnName = "state")
    private String mState;

    /**
     * The schema declares default 0 and non-null, but on an object built by createFromDailyLog
     * this field stays null until setPending is called.
     */
    @DatabaseField(columnName = PENDING, defaultValue = "0", canBeNull = false)
    private Boolean mPending;

    /**
     * foreignAutoRefresh loads the full User on each query, following nested foreign refreshes up
     * to 3 levels; the vehicle below has no auto-refresh, so a queried Vehicle carries only its
     * id.
     */
    @DatabaseField(columnName = FIELD_NAME_ID_DRIVER, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private User mDriver;
    @DatabaseField(columnName = "idVehicle", foreign = true)
    private Vehicle mVehicle;

    public ForeignCollection<DailyLogEntry> getEntries() {
        return mEntries;
    }

    public ForeignCollection<DailyLogValue> getValues() {
        return mValues;
    }

    public ForeignCollection<DailyLogNote> getLogNotes() {
        return mLogNotes;
    }

    /**
     * Setters
     **/

    public void setmId(Long mId) {
        this.mId = mId;
    }

    public void setEntries(ForeignCollection<DailyLogEntry> mEntries) {
        this.mEntries = mEntries;
    }

    public void setValues(ForeignCollection<DailyLogValue> mValues) {
        this.mValues = mValues;
    }

    public void setLogNotes(ForeignCollection<DailyLogNote> mLogNotes) {
        this.mLogNotes = mLogNotes;
    }

    /**
     * No-argument constructor for ORMLite to build rows from queries; other code obtains instances
     * through createFromDailyLog.
     */
    private DailyLogHistory() {
    }

    public Long getId() {
        return mId;
    }

    public String getMainOffice() {
        return mMainOffice;
    }

    public String getTerminal() {
        return mTerminal;
    }

    public User getDriver() {
        return mDriver;
    }

    public String getCoDriverFirstName() {
        return mCoDriverFirstName;
    }

    public String getCoDriverLastName() {
        return mCoDriverLastName;
    }

    public Vehicle getVehicle() {
        return mVehicle;
    }

    public String getDay() {
        return mDay;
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

    public String getNotes() {
        return mNotes;
    }

    public String getExternalId() {
        return mExternalId;
    }

    /**
     * Fills in a rule only when none is stored; passing null leaves it null, because setCycleRule
     * ignores null.
     */
    public void setCurrentCycleRuleIfNull(CycleRule rule) {
        if (mCycleRule == null) {
            Log.d("SYNC", "adding default cycle rule because it is missed");
            setCycleRule(rule);
        }
    }

    /**
     * An ordinal outside the range of CycleRule.values() throws ArrayIndexOutOfBoundsException
     * here.
     */
    public CycleRule getCycleRule() {
        if (mCycleRule != null) {
            return CycleRule.values()[mCycleRule];
        }
        return null;
    }

    /**
     * A null argument is ignored, so this method cannot clear a rule that is already stored.
     */
    public void setCycleRule(CycleRule cycleRule) {
        if (cycleRule != null) {
            mCycleRule = cycleRule.ordinal();
        }
    }

    public void setMainOffice(String mMainOffice) {
        this.mMainOffice = mMainOffice;
    }

    public void setTerminal(String mTerminal) {
        this.mTerminal = mTerminal;
    }

    public void setDriver(User mDriver) {
        this.mDriver = mDriver;
    }

    public void setCoDriverFirstName(String mCoDriverFirstName) {
        this.mCoDriverFirstName = mCoDriverFirstName;
    }

    public void setCoDriverLastName(String mCoDriverLastName) {
        this.mCoDriverLastName = mCoDriverLastName;
    }

    public void setVehicle(Vehicle mVehicle) {
        this.mVehicle = mVehicle;
    }

    public void setDay(String mDay) {
        this.mDay = mDay;
    }

    public void setDistance(Double mDistance) {
        this.mDistance = mDistance;
    }

    public void setFromLocation(String mFromLocation) {
        this.mFromLocation = mFromLocation;
    }

    public void setToLocation(String mToLocation) {
        this.mToLocation = mToLocation;
    }

    public void setNotes(String mNotes) {
        this.mNotes = mNotes;
    }

    public String getEldAuthValue() {
        return mEldAuthValue;
    }

    public void setEldAuthValue(String mEldAuthValue) {
        this.mEldAuthValue = mEldAuthValue;
    }

    /**
     * Takes effect only on an unsigned snapshot: the first externalId wins and clears the
     * invalidated flag, and later calls with another id leave the first one in place.
     */
    public void applySign(String externalId) {
        if (mExternalId == null) {
            mExternalId = externalId;
            mInvalidated = false;
        }
    }

    /**
     * The DailyLog's entry and note collections are assigned by reference, not rebuilt, and
     * pending, invalidated, city, state, values and version are left unset.
     */
    public static DailyLogHistory createFromDailyLog(DailyLog dailyLog, CycleRule defaultCycleRule) {
        DailyLogHistory dailyLogHistory = new DailyLogHistory();

        dailyLogHistory.mMainOffice = dailyLog.getMainOffice();
        dailyLogHistory.mTerminal = dailyLog.getTerminal();
        dailyLogHistory.mDriver = dailyLog.getDriver();
        dailyLogHistory.mVehicle = dailyLog.getVehicle();
        dailyLogHistory.mDay = dailyLog.getDay();
        dailyLogHistory.mDistance = dailyLog.getDistance();
        dailyLogHistory.mFromLocation = dailyLog.getFromLocation();
        dailyLogHistory.mToLocation = dailyLog.getToLocation();
        dailyLogHistory.mNotes = dailyLog.getNotes();
        dailyLogHistory.mExternalId = dailyLog.getExternalId();
        dailyLogHistory.mShippingDocs = dailyLog.getShippingDocs();
        // A missing co-driver name is stored as a single space rather than null, so readers see "
        // " for an absent name.
        dailyLogHistory.mCoDriverFirstName = dailyLog.getCoDriverFirstName() != null ? dailyLog.getCoDriverFirstName() : " ";
        dailyLogHistory.mCoDriverLastName = dailyLog.getCoDriverLastName() != null ? dailyLog.getCoDriverLastName() : " ";
        dailyLogHistory.mCarrierName = dailyLog.getCarrierName();
        dailyLogHistory.mVehicleName = dailyLog.getVehicleName();
        dailyLogHistory.mTrailerName = dailyLog.getTrailerName();
        dailyLogHistory.mDriverName = dailyLog.getDriverName();
        dailyLogHistory.mEldAuthValue = dailyLog.getEldAuthValue();
        dailyLogHistory.mAnnotation = dailyLog.getAnnotation();

        // Uses the log's own rule when it has one; otherwise the default's ordinal is used, and a
        // null defaultCycleRule then throws NullPointerException.
        if (dailyLog.getCycleRule() != null) {
            dailyLogHistory.mCycleRule = dailyLog.getCycleRule().ordinal();
        } else {
            dailyLogHistory.mCycleRule = defaultCycleRule.ordinal();
        }

        // Links the snapshot to its source log through the plain id column, since the real key is
        // the generated version.
        dailyLogHistory.setmId(dailyLog.getId());
        dailyLogHistory.setEntries(dailyLog.getEntries());
        dailyLogHistory.setNotes(dailyLog.getNotes());
        dailyLogHistory.setLogNotes(dailyLog.getLogNotes());

        return dailyLogHistory;
    }

    public String getShippingDocs() {
        return mShippingDocs;
    }

    public void setShippingDocs(String mShippingDocs) {
        this.mShippingDocs = mShippingDocs;
    }

    public String getVehicleName() {
        return mVehicleName;
    }

    public void setVehicleName(String mVehicleName) {
        this.mVehicleName = mVehicleName;
    }

    public String getTrailerName() {
        return mTrailerName;
    }

    public void setTrailerName(String mTrailerName) {
        this.mTrailerName = mTrailerName;
    }

    public String getCarrierName() {
        return mCarrierName;
    }

    public void setCarrierName(String mCarrierName) {
        this.mCarrierName = mCarrierName;
    }

    public String getDriverName() {
        return mDriverName;
    }

    public void setDriverName(String mDriverName) {
        this.mDriverName = mDriverName;
    }

    public String getAnnotation() {
        return mAnnotation;
    }

    public void setAnnotation(String annotation) {
        mAnnotation = annotation;
    }

    public Boolean getInvalidated() {
        return mInvalidated;
    }

    public void setInvalidated(Boolean mInvalidated) {
        this.mInvalidated = mInvalidated;
    }

    @Override
    public boolean isNetworkLog() {
        return false;
    }

    /**
     * Undoes applySign only when an externalId exists, dropping it and setting invalidated to
     * true; on an unsigned snapshot nothing changes.
     */
    public void invalidate() {
        if (mExternalId != null) {
            mExternalId = null;
            mInvalidated = true;
        }
    }

    public void setPending(Boolean mPending) {
        this.mPending = mPending;
    }

    /**
     * Returns the boxed value, which is null on an unsaved snapshot until setPending has run.
     */
    public Boolean isPending() {
        return mPending;
    }

    @Override
    public String getDayString() {
        return mDay;
    }

    /**
     * True for a non-empty externalId or for invalidated == TRUE. Example: after applySign("a") it
     * is true; after invalidate() externalId is null but the flag is true, so it stays true; with
     * null externalId and a null flag it is false.
     */
    @Override
    public boolean isSigned() {
        return !TextUtils.isEmpty(mExternalId) || (getInvalidated() != null && getInvalidated());
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String mCity) {
        this.mCity = mCity;
    }

    public String getState() {
        return mState;
    }

    public void setState(String mState) {
        this.mState = mState;
    }

    public Integer getVersion() {
        return mVersion;
    }

    public void setVersion(Integer mVersion) {
        this.mVersion = mVersion;
    }
}
