/*
 * Maps one driver's daily log to the ORMLite table "dailyLog" and carries its header data, signing
 * state and eager child collections. Instances come from the full constructor for new local logs,
 * from createFromNetwork for server logs, from the copy constructor, or from ORMLite through the
 * private no-arg constructor. The cycle rule is stored as an enum ordinal, while server logs
 * supply it by enum name. Signing state lives in mExternalId and mInvalidated: applySign and
 * invalidate flip them, and isSigned reads both. compareTo parses the day string, so sorting puts
 * later days first.
 */
package com.syrabex.gorillatrack.model.database;

import android.text.TextUtils;
import android.util.Log;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.syrabex.gorillatrack.model.common.AbstractDailyLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The table name here and the column names in the field annotations below define the stored
 * schema. Renaming any of these strings points the field at a different column.
 */
@DatabaseTable(tableName = "dailyLog")
public class DailyLog extends AbstractDailyLog implements Comparable<DailyLog> {

    /**
     * Public column-name constants, each equal to the columnName used on a field below.
     * FIELD_NAME_DAY, FIELD_NAME_EXTERNAL_ID, FIELD_NAME_CYCLE_RULE and ELD_AUTH_VALUE repeat
     * literal column strings, so they must change together with those annotations.
     */
    public static final String ASSIGNERROLE = "assignerRole";
    public static final String ASSIGNERNAME = "assignerName";
    public static final String INVALIDATED = "invalidated";
    public static final String PENDING = "pending";
    public static final String CITY = "city";
    public static final String STATE = "state";
    public static final String ANNOTATION = "annotation";
    public static final String FIELD_NAME_ID_DRIVER = "idDriver";
    public static final String STATUS = "status";
    public static final String TIMEZONE_OFFSET_FROM_UTC = "timezoneOffsetFromUtc";
    public static final String LOG_SIGNING_LOCATION = "logSigningLocation";
    public static final String EDITED_MILES = "editedMiles";
    public static final String ELD_AUTH_VALUE = "eldAuthValue";
    public static final String CO_DRIVER_FIRST_NAME = "coDriverFirstName";
    public static final String CO_DRIVER_LAST_NAME = "coDriverLastName";
    public static final String VEHICLE_ID_LIST = "vehicleIdsList";
    public static final String VEHICLE_NAMES_LIST = "vehicleNamesList";
    public static final String DEVICE_TYPE = "deviceType";
    public static final String CODRIVER_NAMES = "coDriverNames";
    public static final String CODRIVER_IDS = "coDriverIds";
    public static final String TRAILER_IDS = "trailerIds";
    public static final String TRAILER_NAMES = "trailerNames";
    public static final String ADDITIONAL_TRAILERS = "additionalTrailers";
    public static final String TimeZone = "timeZone";
    public static final String VIN = "VIN";
    public static final String VERSION_LOG = "logVersion";
    /**
     * Stamped only by the full constructor. createFromNetwork takes the version from the server
     * log, and the no-arg path leaves the int at 0 until ORMLite fills it.
     */
    public static final int CURRENT_LOG_VERSION = 2;

    public static final String FIELD_NAME_DAY = "day";
    public static final String FIELD_NAME_EXTERNAL_ID = "externalId";
    public static final String FIELD_NAME_CYCLE_RULE = "cycleRule";

    /**
     * Generated by the database, so it stays null until ORMLite inserts the row. The copy
     * constructor carries it over, so a copy refers to the same row.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private Long mId;

    @DatabaseField(columnName = "mainOffice")
    private String mMainOffice;

    @DatabaseField(columnName = "terminal")
    private String mTerminal;

    /**
     * When a log is loaded, the driver object is refreshed from its own table, following nested
     * foreign references up to three levels.
     */
    @DatabaseField(columnName = FIELD_NAME_ID_DRIVER, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
    private User mDriver;

    @DatabaseField(columnName = CO_DRIVER_FIRST_NAME)
    private String mCoDriverFirstName;

    @DatabaseField(columnName = CO_DRIVER_LAST_NAME)
    private String mCoDriverLastName;

    /**
     * This reference is not auto-refreshed, so a log read from the database holds a Vehicle with
     * only its id set until someone refreshes it.
     */
    @DatabaseField(columnName = "idVehicle", foreign = true)
    private Vehicle mVehicle;

    /**
     * Parsed as yyyy-MM-dd by compareTo, so sorting depends on values keeping that shape.
     */
    @DatabaseField(columnName = "day")
    private String mDay;

    @DatabaseField(columnName = "distance")
    private Double mDistance;

    @DatabaseField(columnName = "fromLocation")
    private String mFromLocation;

    @DatabaseField(columnName = "toLocation")
    private String mToLocation;

    @DatabaseField(columnName = "notes")
    private String mNotes;

    @DatabaseField(columnName = "externalId")
    private String mExternalId;

    @DatabaseField(columnName = "trailerName")
    private String mTrailerName;

    /**
     * The column string is "vehilceName" exactly as written, and the field maps to that column.
     */
    @DatabaseField(columnName = "vehilceName")
    private String mVehicleName;

    @DatabaseField(columnName = "carrierName")
    private String mCarrierName;

    @DatabaseField(columnName = "driverName")
    private String mDriverName;

    /**
     * All three child collections are eager, so ORMLite loads the entries, values and notes
     * together with the log. They are package-private and shared by reference with any copy.
     */
    @ForeignCollectionField(eager = true)
    ForeignCollection<DailyLogEntry> mEntries;

    @ForeignCollectionField(eager = true)
    ForeignCollection<DailyLogValue> mValues;

    @ForeignCollectionField(eager = true)
    ForeignCollection<DailyLogNote> mLogNotes;

    @DatabaseField(columnName = "shippingDocs")
    private String mShippingDocs;

    @DatabaseField(columnName = "eldAuthValue")
    private String mEldAuthValue;

    /**
     * Holds CycleRule.ordinal(), not its name. Reordering or inserting enum constants would change
     * which rule an existing stored number maps to.
     */
    @DatabaseField(columnName = "cycleRule")
    private Integer mCycleRule;

    /**
     * Tri-state: null means never set, true is set by invalidate(), and false is set by
     * applySign().
     */
    @DatabaseField(columnName = INVALIDATED)
    private Boolean mInvalidated;

    @DatabaseField(columnName = ANNOTATION)
    private String mAnnotation;

    /**
     * Declared NOT NULL with a database default of "0". The full constructor does not set it, so
     * isPending() returns null for such an instance until setPending is called.
     */
    @DatabaseField(columnName = PENDING, canBeNull = false, defaultValue = "0")
    private Boolean mPending;

    @DatabaseField(columnName = CITY)
    private String mCity;

    @DatabaseField(columnName = STATE)
    private String mState;

    @DatabaseField(columnName = ASSIGNERNAME)
    private String mAssignerName;

    @DatabaseField(columnName = ASSIGNERROLE)
    private String mAssignerRole;

    @DatabaseField(columnName = TIMEZONE_OFFSET_FROM_UTC)
    private String mTimezoneOffsetFromUtc;

    @DatabaseField(columnName = STATUS)
    private String mStatus;

    /**
     * Stored under "vehicleIdsList". The sibling mVehiclesList below is stored under
     * "vehicleNamesList".
     */
    @DatabaseField(columnName = VEHICLE_ID_LIST)
    private String mVehicleIds;

    @DatabaseField(columnName = VEHICLE_NAMES_LIST)
    private String mVehiclesList;

    @DatabaseField(columnName = EDITED_MILES)
    private Double mEditedMiles;

    @DatabaseField(columnName = LOG_SIGNING_LOCATION)
    private String mLogSigningLocation;

    @DatabaseField(columnName = DEVICE_TYPE)
    private String mDeviceType;

    @DatabaseField(columnName = CODRIVER_NAMES)
    private String mCoDriverNames;

    /**
     * The whole Integer array is Java-serialized into a single column rather than split into rows.
     */
    @DatabaseField(columnName = CODRIVER_IDS, dataType = DataType.SERIALIZABLE)
    private Integer[] mCoDriverIds;

    @DatabaseField(columnName = VIN)
    private String mDeviceVIN;

    /**
     * A primitive int, so an unset value reads as 0 rather than null.
     */
    @DatabaseField(columnName = VERSION_LOG)
    private int mLogVersion;

    @DatabaseField(columnName = TimeZone)
    private String mTimeZone;

    @DatabaseField(columnName = TRAILER_NAMES)
    private String mTrailerNames;

    @DatabaseField(columnName = TRAILER_IDS)
    private String mTrailerIds;

    @DatabaseField(columnName = ADDITIONAL_TRAILERS)
    private String mAdditionalTrailers;

    public String getDeviceType() {
        return mDeviceType;
    }

    public void setDeviceType(String deviceType) {
        mDeviceType = deviceType;
    }

    /**
     * ORMLite needs a no-arg constructor to build rows from query results. createFromNetwork also
     * uses it and then fills the fields directly.
     */
    private DailyLog() {
    }

    /**
     * A shallow copy: the driver, vehicle, child collections and co-driver id array are the same
     * object references as in the source log.
     */
    public DailyLog(DailyLog log) {
        this.mId = log.getId();
        this.mMainOffice = log.getMainOffice();
        this.mTerminal = log.getTerminal();
        this.mDriver = log.getDriver();
        this.mCoDriverFirstName = log.getCoDriverFirstName();
        this.mCoDriverLastName = log.getCoDriverLastName();
        this.mVehicleName = log.getVehicleName();
        this.mTrailerName = log.getTrailerName();
        this.mCarrierName = log.getCarrierName();
        this.mDriverName = log.getDriverName();
        this.mVehicle = log.getVehicle();
        this.mShippingDocs = log.getShippingDocs();
        this.mDay = log.getDay();
        this.mDistance = log.getDistance();
        this.mFromLocation = log.getFromLocation();
        this.mToLocation = log.getToLocation();
        this.mNotes = log.getNotes();
        this.mEldAuthValue = log.getEldAuthValue();
        this.mExternalId = log.getExternalId();
        // Converts through the enum and back so a null rule stays null instead of failing on
        // ordinal().
        this.mCycleRule = log.getCycleRule() != null ? log.getCycleRule().ordinal() : null;
        this.mInvalidated = log.getInvalidated();
        this.mAnnotation = log.getAnnotation();
        this.mPending = log.isPending();
        this.mCity = log.getCity();
        this.mState = log.getState();
        this.mEntries = log.getEntries();
        this.mValues = log.getValues();
        this.mLogNotes = log.getLogNotes();
        this.mAssignerName = log.getAssignerName();
        this.mAssignerRole = log.getAssignerRole();
        this.mTimezoneOffsetFromUtc = log.getTimezoneOffsetFromUtc();
        this.mStatus = log.getStatus();
        this.mVehicleIds = log.getmVehicleIds();
        this.mVehiclesList = log.getmVehiclesList();
        this.mDeviceType = log.getDeviceType();
        this.mCoDriverNames = log.getCoDriverNames();
        this.mCoDriverIds = log.getCoDriverIds();
        this.mDeviceVIN = log.getmDeviceVIN();
        this.mLogVersion = log.getmLogVersion();
        this.mTimeZone = log.getmTimeZone();
        this.mTrailerNames = log.getmTrailerNames();
        this.mTrailerIds = log.getmTrailerIds();
        this.mAdditionalTrailers = log.getmAdditionalTrailers();
    }

    /**
     * Builds a new local log with the current log version. cycleRule must be non-null, since
     * ordinal() is called on it directly.
     */
    public DailyLog(String mainOffice,
                    String terminal,
                    User driver,
                    Vehicle vehicle,
                    String day,
                    CycleRule cycleRule,
            String timezoneOffsetFromUtc,
            String deviceType,
            String timeZone) {

        this.mMainOffice = mainOffice;
        this.mTerminal = terminal;
        this.mDriver = driver;
        this.mVehicle = vehicle;
        this.mDay = day;
        this.mCycleRule = cycleRule.ordinal();
        this.mTimezoneOffsetFromUtc = timezoneOffsetFromUtc;
        this.mDeviceType = deviceType;
        this.mLogVersion = CURRENT_LOG_VERSION;
        this.mTimeZone = timeZone;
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

    public String getmVehiclesList() {
        return mVehiclesList;
    }

    public ForeignCollection<DailyLogEntry> getEntries() {
        return mEntries;
    }

    /**
     * Fills the rule only when none is stored. Passing null changes nothing, because setCycleRule
     * ignores null.
     */
    public void setCurrentCycleRuleIfNull(CycleRule currentCycleRule) {
        if(mCycleRule == null) {
            Log.d("SYNC", "adding default cycle rule because it is missed");
            setCycleRule(currentCycleRule);
        }
    }

    public CycleRule getCycleRule() {
        // Looks the stored ordinal up by index in declaration order, e.g. a stored 1 gives the
        // second declared constant. A number outside the enum's range throws
        // ArrayIndexOutOfBoundsException.
        return mCycleRule != null ? CycleRule.values()[mCycleRule] : null;
    }

    public void setCycleRule(CycleRule cycleRule) {
        // Null is ignored, so once a rule is stored it cannot be cleared through this setter.
        if(cycleRule != null) {
            this.mCycleRule = cycleRule.ordinal();
        }
    }

    public void setMainOffice(String mainOffice) {
        this.mMainOffice = mainOffice;
    }

    public void setTerminal(String terminal) {
        this.mTerminal = terminal;
    }

    public void setDriver(User driver) {
        this.mDriver = driver;
    }

    public void setCoDriverFirstName(String coDriverFirstName) {
        this.mCoDriverFirstName = coDriverFirstName;
    }

    public void setCoDriverLastName(String coDriverLastName) {
        this.mCoDriverLastName = coDriverLastName;
    }

    public void setVehicle(Vehicle vehicle) {
        this.mVehicle = vehicle;
    }

    public void setDay(String day) {
        this.mDay = day;
    }

    public void setDistance(Double distance) {
        this.mDistance = distance;
    }

    public void setFromLocation(String fromLocation) {
        this.mFromLocation = fromLocation;
    }

    public void setToLocation(String toLocation) {
        this.mToLocation = toLocation;
    }

    public void setNotes(String notes) {
        this.mNotes = notes;
    }

    public String getEldAuthValue() {
        return mEldAuthValue;
    }

    public void setEldAuthValue(String eldAuthValue) {
        mEldAuthValue = eldAuthValue;
    }

    public void setmVehicleIds(String mVehicleIds) {
        this.mVehicleIds = mVehicleIds;
    }

    public void setmVehiclesList(String mVehiclesList) {
        this.mVehiclesList = mVehiclesList;
    }

    /**
     * Takes effect only when no external id is stored yet. A second call with a different id
     * leaves the first one in place, and an empty-string id also blocks later calls because it is
     * non-null.
     */
    public void applySign(String externalId) {
        if (mExternalId == null) {
            mExternalId = externalId;
            mInvalidated = false;
        }
    }

    /**
     * Converts a server log into a local row. The server's id becomes mExternalId, so a server log
     * with a non-empty id counts as signed. The terminal comes from the caller, and pending,
     * invalidated, city, state, status and co-driver last name stay unset.
     */
    public static DailyLog createFromNetwork(com.syrabex.gorillatrack.model.network.DailyLog networkLog, User driver, Vehicle vehicle, String terminal) {
        DailyLog dailyLog = new DailyLog();
        dailyLog.mMainOffice = networkLog.getMainOffice();
        dailyLog.mDriver = driver;
        dailyLog.mVehicle = vehicle;
        dailyLog.mDay = networkLog.getDay();
        dailyLog.mDistance = networkLog.getDistance();
        dailyLog.mFromLocation = networkLog.getFromLocation();
        dailyLog.mToLocation = networkLog.getToLocation();
        dailyLog.mNotes = networkLog.getNotes();
        dailyLog.mExternalId = networkLog.getId();
        dailyLog.mShippingDocs = networkLog.getShippingDocs();
        // The co-driver names string fills both mCoDriverFirstName, with "" in place of null, and
        // mCoDriverNames further down, where null stays null.
        dailyLog.mCoDriverFirstName = networkLog.getCoDriverNames() != null ? networkLog.getCoDriverNames() : "";
        dailyLog.mCarrierName = networkLog.getCarrierName();
        dailyLog.mVehicleName = networkLog.getVehicleName();
        dailyLog.mTrailerName = networkLog.getTrailerName();
        dailyLog.mDriverName = networkLog.getDriverName();
        dailyLog.mEldAuthValue = networkLog.getEldAuthValue();
        dailyLog.mAnnotation = networkLog.getAnnotation();
        if(networkLog.getCycleRule() != null) {
            // The server sends the rule by constant name, so valueOf throws
            // IllegalArgumentException for a name the enum does not declare. Locally it is then
            // stored as an ordinal.
            dailyLog.setCycleRule(CycleRule.valueOf(networkLog.getCycleRule()));
        }
        dailyLog.mAssignerRole = networkLog.getAssignerRole();
        dailyLog.mAssignerName = networkLog.getAssignerName();
        dailyLog.mVehicleIds = networkLog.getmVehicleIds();
        dailyLog.mVehiclesList = networkLog.getmVehiclesList();
        dailyLog.mDeviceType = networkLog.getDeviceType();
        dailyLog.mCoDriverNames = networkLog.getCoDriverNames();
        dailyLog.mCoDriverIds = networkLog.getCoDriverIds();
        // A missing VIN becomes an empty string, so the local log never holds null here from this
        // path.
        dailyLog.mDeviceVIN = networkLog.getmDeviceVIN() != null ? networkLog.getmDeviceVIN() : "";
        dailyLog.mLogVersion = networkLog.getmLogVersion();
        dailyLog.mTimeZone = networkLog.getmTimeZone();
        dailyLog.mTrailerNames = networkLog.getmTrailerNames();
        dailyLog.mTrailerIds = networkLog.getmTrailerIds();
        dailyLog.mAdditionalTrailers = networkLog.getmAdditionalTrailers();
        dailyLog.mTerminal = terminal;
        dailyLog.mTimezoneOffsetFromUtc = networkLog.getTimezoneOffsetFromUtc();
        return dailyLog;
    }

    public String getShippingDocs() {
        return mShippingDocs;
    }

    public void setShippingDocs(String shippingDocs) {
        this.mShippingDocs = shippingDocs;
    }

    public String getVehicleName() {
        return mVehicleName;
    }

    public void setVehicleName(String vehicleName) {
        this.mVehicleName = vehicleName;
    }

    public String getTrailerName() {
        return mTrailerName;
    }

    public void setTrailerName(String trailerName) {
        this.mTrailerName = trailerName;
    }

    public String getCarrierName() {
        return mCarrierName;
    }

    public void setCarrierName(String carrierName) {
        this.mCarrierName = carrierName;
    }

    public String getDriverName() {
        return mDriverName;
    }

    public void setDriverName(String driverName) {
        this.mDriverName = driverName;
    }

    public ForeignCollection<DailyLogValue> getValues() {
        return mValues;
    }

    public ForeignCollection<DailyLogNote> getLogNotes() {
        return mLogNotes;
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

    public void setInvalidated(Boolean invalidated) {
        this.mInvalidated = invalidated;
    }

    /**
     * Acts only on a log that carries an external id. It drops the id and sets the invalidated
     * flag, which isSigned still treats as signed.
     */
    public void invalidate() {
        if (mExternalId != null) {
            mExternalId = null;
            mInvalidated = true;
        }
    }

    public void setPending(Boolean pending) {
        this.mPending = pending;
    }

    /**
     * Returns the boxed field, so callers that unbox it must handle null for logs built in memory.
     */
    public Boolean isPending() {
        return mPending;
    }

    /**
     * Returns the stored day string unchanged. It does not go through the date format used by
     * compareTo.
     */
    @Override
    public String getDayString() {
        return mDay;
    }

    @Override
    public boolean isSigned() {
        // Example traces: a fresh log has a null id and null flag, so it returns false. After
        // applySign("x") the id is non-empty, so it returns true. After invalidate() the id is
        // null but the flag is true, so it still returns true. An empty-string id with no flag
        // returns false.
        return !TextUtils.isEmpty(mExternalId) || (getInvalidated() != null && getInvalidated() == true);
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

    public String getAssignerRole() {
        return mAssignerRole;
    }

    public void setAssignerRole(String mAssignerRole) {
        this.mAssignerRole = mAssignerRole;
    }

    public String getAssignerName() {
        return mAssignerName;
    }

    public void setAssignerName(String mAssignerName) {
        this.mAssignerName = mAssignerName;
    }

    public String getTimezoneOffsetFromUtc() {
        return mTimezoneOffsetFromUtc;
    }

    public void setTimezoneOffsetFromUtc(String timezoneOffsetFromUtc) {
        mTimezoneOffsetFromUtc = timezoneOffsetFromUtc;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    public String getmVehicleIds() {
        return mVehicleIds;
    }

    public Double getEditedMiles() {
        return mEditedMiles;
    }

    public void setEditedMiles(Double editedMiles) {
        this.mEditedMiles = editedMiles;
    }

    public String getLogSigningLocation() {
        return mLogSigningLocation;
    }

    public void setLogSigningLocation(String logSigningLocation) {
        this.mLogSigningLocation = logSigningLocation;
    }

    public String getCoDriverNames() {
        return mCoDriverNames;
    }

    public void setCoDriverNames(String coDriverNames) {
        mCoDriverNames = coDriverNames;
    }

    public Integer[] getCoDriverIds() {
        return mCoDriverIds;
    }

    public void setCoDriverIds(Integer[] coDriverIds) {
        mCoDriverIds = coDriverIds;
    }

    @Override
    public boolean isNetworkLog() {
        // Tells shared AbstractDailyLog code that this is the locally persisted form, not the
        // server model.
        return false;
    }

    public String getmDeviceVIN() {
        return mDeviceVIN;
    }

    public void setmDeviceVIN(String mDeviceVIN) {
        this.mDeviceVIN = mDeviceVIN;
    }

    public int getmLogVersion() {
        return mLogVersion;
    }

    public void setmLogVersion(int mLogVersion) {
        this.mLogVersion = mLogVersion;
    }

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    @Override
    public int compareTo(DailyLog another) {
        try {
            // Parses the other log's day first, which reverses the natural order. A log for a
            // later day therefore compares as smaller and sorts ahead of an earlier day.
            return format.parse(another.getDay()).compareTo(format.parse(this.getDay()));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Reached only when either day fails to parse, so such a pair is treated as equal and
        // keeps its relative order in a stable sort.
        return 0;
    }

    public String getmTimeZone() {
        return mTimeZone;
    }

    public void setmTimeZone(String mTimeZone) {
        this.mTimeZone = mTimeZone;
    }

    /**
     * The trailer ids, trailer names and additional trailers are each kept as a single string
     * column. The setters here store whatever string they receive unchanged.
     */
    public String getmTrailerIds() {
        return mTrailerIds;
    }

    public void setmTrailerIds(String mTrailerIds) {
        this.mTrailerIds = mTrailerIds;
    }

    public String getmTrailerNames() {
        return mTrailerNames;
    }

    public void setmTrailerNames(String mTrailerNames) {
        this.mTrailerNames = mTrailerNames;
    }

    public String getmAdditionalTrailers() {
        return mAdditionalTrailers;
    }

    public void setmAdditionalTrailers(String mAdditionalTrailers) {
        this.mAdditionalTrailers = mAdditionalTrailers;
    }
}
