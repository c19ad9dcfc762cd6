/*
 * Keeps the hours-of-service state for the signed-in driver in one process-wide instance. It makes
 * sure a non-pending daily log exists for today and for missing past days. It records duty-status
 * changes and the special-condition flags (personal use, yard moves, oil-field waiting, adverse
 * driving, non-dot-trip, AG exemption) as log entries and values, and it turns the log history
 * into limits, alerts and violations. init must run before getInstance, which throws until then.
 * initDay is the hub that most reads and writes pass through: it closes or stretches earlier days,
 * fills gap days and creates today's log. getAllInfo runs merged log records through DataGetter
 * and the counter classes, then adds inspection, logbook, ELD, beacon, malfunction and
 * Canada-specific checks; driver state and condition flags are cached with time stamps, and static
 * trackers record which alert toasts were shown.
 */
package com.syrabex.gorillatracks.services.rules;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.syrabex.gorillatrack.model.database.ConditionsChange;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.database.DailyLogValueType;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.database.Inspection;
import com.syrabex.gorillatrack.model.database.LocationEntryType;
import com.syrabex.gorillatrack.model.database.Trailer;
import com.syrabex.gorillatrack.model.database.User;
import com.syrabex.gorillatrack.model.database.Vehicle;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatrack.model.eld.EldMalfunctionCode;
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatrack.model.network.AdvancedDvirSections;
import com.syrabex.gorillatrack.model.network.AlertSeverity;
import com.syrabex.gorillatrack.model.network.BaseResponse;
import com.syrabex.gorillatrack.model.network.CheckLoadLastAlertInfo;
import com.syrabex.gorillatrack.model.network.Malfunction;
import com.syrabex.gorillatrack.model.network.ViolationType;
import com.syrabex.gorillatrack.model.parcelable.RulesFullResult;
import com.syrabex.gorillatracks.services.DistanceHelper;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.eld.EldMetaInfoSetter;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.gorillatracks.services.eld.malfunctions.logging.MalfunctionLog;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.gorillatracks.services.ibeacon.DriverCabinBeaconState;
import com.syrabex.gorillatracks.services.ibeacon.IBeaconMonitoringService;
import com.syrabex.gorillatracks.services.network.ApiCallback;
import com.syrabex.gorillatracks.services.network.ApiError;
import com.syrabex.gorillatracks.services.network.NetworkProvider;
import com.syrabex.gorillatracks.services.network.NetworkUtils;
import com.syrabex.gorillatracks.services.network.RetrofitMultipartHelper;
import com.syrabex.gorillatracks.services.position.CoordinateValidator;
import com.syrabex.gorillatracks.services.position.CoordinatesHelper;
import com.syrabex.gorillatracks.services.position.LocationCallBack;
import com.syrabex.gorillatracks.services.position.PositionTrackerHelper;
import com.syrabex.gorillatracks.services.rules.logic.CalculationPointCounter;
import com.syrabex.gorillatracks.services.rules.logic.CanadaSouthRules;
import com.syrabex.gorillatracks.services.rules.logic.Counter;
import com.syrabex.gorillatracks.services.rules.logic.CycleRulesCounter;
import com.syrabex.gorillatracks.services.rules.logic.DataGetter;
import com.syrabex.gorillatracks.services.rules.logic.LogRecord;
import com.syrabex.gorillatracks.services.rules.logic.MainRulesCounter;
import com.syrabex.gorillatracks.services.rules.logic.RulesHolderHelper;
import com.syrabex.hodinv.eldlib.application.ParamType;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;

import retrofit2.Response;

public class RulesHolder {
    /**
     * Distance step for repeat load-check reminders: once the first CHECK_LOAD_INITIAL_DISTANCE
     * has been driven, isDistanceConditionReachedToShowPopUp fires again after each further 150
     * units of summed driving distance.
     */
    public static final double CHECK_LOAD_DISTANCE = 150.0;
    public static final double CHECK_LOAD_INITIAL_DISTANCE = 50.0;
    /**
     * Minutes, because checkTimeDifference returns whole minutes; is3HrsElapsed needs more than
     * 180 minutes since the stored check-load time stamp.
     */
    public static final int CHECK_LOAD_TIME = 3 * 60;
    /**
     * isRestBreakInProgress looks for this text inside entry notes, and updateNote is how such a
     * note can be written onto the current entry.
     */
    public static final String BREAK_NOTE = "30-min break";
    private static final String UTC_UPPER_CASE = "UTC";
    private static final String GMT_UPPER_CASE = "GMT";
    /**
     * getLastLocation returns null once the geocoded location is older than this, so
     * processIntermediateLog falls back to asking for a fresh position.
     */
    public static final int LAST_LOCATION_CACHE_LIFE_TIME_MS = 5 * 60 * 1000;
    /**
     * Window in which getCurrentState returns the cached mDriverState without touching the
     * database or calling initDay.
     */
    private static final long STATE_CHECK_TIME_PERIOD_MS = 40 * 1000;
    /**
     * Tolerance in minutes for the Canada off-duty check: a violation is added only when the
     * required off time exceeds the minutes left in the day by more than this.
     */
    private static final long THRESHOLD_MIN_OFFDUTY_LIMIT = 1;
    private static final long THRESHOLD_MIN = 1;

    private static final String TAG_CACHE = "DRIVER STATE CACHE";
    /**
     * Single instance. init replaces it, so every field below starts again from preferences after
     * a new init call.
     */
    private static RulesHolder mRulesHolder = null;

    /**
     * Broadcast after a status change and after initDay creates a day with a carried-over state,
     * so listeners can re-read the driver state.
     */
    public static final String ACTION_NEW_STATUS = "com.app.fleetlocate.services.rules.RulesHolder.ACTION_NEW_STATUS";

    public static DriverCabinBeaconState sIsDriverCabinBeaconOK = DriverCabinBeaconState.IN_BLE_SCAN_MODE;
    /**
     * Cache life for the condition-flag getters (YM, PC, OW, ADC, non-dot-trip, AG); once it
     * passes, the getter re-reads today's last entry from the database.
     */
    public static final int YM_PC_CACHE_LIFE_TIME_MS = 60 * 1000;
    /**
     * End of a day in minutes, equal to HOURS_IN_DAY * MINUTES_IN_HOUR; entry start and end times
     * are minutes since midnight, so an entry ending at 1440 runs to midnight.
     */
    private static final long MAX_TIME = 1440;
    /**
     * Each key is a one-pair map of type to severity, so the same violation type shown at ORANGE
     * and later at FLASH_RED counts as two separate alerts with their own toast state.
     */
    private static Map<Map<ViolationType, AlertSeverity>, AlertToastState> sAlertsTracker = new ConcurrentHashMap<>();
    /**
     * Toast state per violation type; unlike the alert tracker, severity plays no part here.
     */
    private static Map<ViolationType, AlertToastState> sViolationsTracker =
            new ConcurrentHashMap<>();
    public static final int MINUTES_IN_HOUR = 60;
    public static final int HOURS_IN_DAY = 24;
    private PreferencesHelper helper;
    /**
     * Every value is SOLID_RED because addMalfunctionViolation is the only writer; getAllInfo
     * copies these over the rule-based alerts.
     */
    Map<ViolationType, AlertSeverity> alertsForMalfunctions = new HashMap<>();
    /**
     * Passed through unchanged into each RulesFullResult; severity comes from the caller of
     * addDataDiagnosticEvent.
     */
    Map<ViolationType, AlertSeverity> mDiagnosticEvents = new HashMap<>();
    /**
     * Keeps the first severity added for a type until removeGeneralAlert drops it; merged into
     * every getAllInfo result.
     */
    Map<ViolationType, AlertSeverity> mGeneralAlerts = new HashMap<>();
    /**
     * Shared by the check-load code; every user sets its zone to UTC first, so stored time stamps
     * and the later parse in checkTimeDifference agree.
     */
    SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private String mLastLocation;
    /**
     * A value below zero means never set; the getters treat it as stale and go to the database or
     * return null.
     */
    private long mLastLocationTimeStamp = -1;
    private long mLastPcCheckTimeStamp = -1;
    private long mLastYmCheckTimeStamp = -1;
    private long mLastOWCheckTimeStamp = -1;
    private long mLastNonDotTripCheck = -1;
    private long mLastADCCheckTimeStamp = -1;
    private long mLastAGECheckTimeStamp = -1;

    /**
     * Cycle rule passed to all three counters and to DataGetter; several checks below branch on
     * it.
     */
    private CycleRule mCycleType;
    private VehicleType mVehicleType = VehicleType.Property;
    private EnumSet<ExceptionTypes> mExceptionTypes = EnumSet.noneOf(ExceptionTypes.class);

    /**
     * Condition flags, each paired with a time stamp field above; a setter writes both, and a
     * getter re-reads from today's log when its stamp is older than YM_PC_CACHE_LIFE_TIME_MS.
     */
    private volatile Boolean mPC;
    private volatile Boolean mYM;
    private volatile Boolean mOW;
    private volatile Boolean mNDT;
    private volatile Boolean mADC;
    private volatile Boolean mAGE;
    private String mTerminal = "";
    private String mExistingTerminal = "";
    private String mCompanyTimezone = "";
    private Geocoder mGeocoder;
    private long mLastStateCheckTimeStamp = -1;

    /**
     * Cached result of getCurrentState, valid for STATE_CHECK_TIME_PERIOD_MS after
     * mLastStateCheckTimeStamp; updateDistanceAndEngineHours reads it directly without refreshing.
     */
    private DriverState mDriverState = null;
    /**
     * Any member makes countEldAlerts raise ELD_NOT_CONNECTED; setFailure adds and removes
     * members.
     */
    private HashSet<ParamType> mFailedParams = new HashSet<>(3);

    private String mSerialNumber = "";
    private Long mUserId;
    /**
     * Number of check-load reminders already raised beyond the initial distance; -1 means not yet
     * derived from the current distance.
     */
    private int distanceConstant = -1;
    private TimeZone mCurrentTimeZone;
    private TimeZone mExistingTimeZone;
    private TimeZone mLatestTimeZone;
    private boolean mIsPluggedIn;
    private String mLastDayEldConnected;
    /**
     * Day string of the last log initDay created or reused; persisted through the preferences
     * helper and used to choose the initDay branch.
     */
    private String mLastDay;
    /**
     * Counters are built by createLogicClasses from the vehicle type, cycle and exception flags,
     * so they must be rebuilt whenever any of those change.
     */
    private CalculationPointCounter mCalculationPointCounter;
    private MainRulesCounter mMainRulesCounter;
    private CycleRulesCounter mCycleRulesCounter;
    private List<Integer> mSubscriptions;

    /**
     * Restored from preferences; DVIR alerts and violations are raised only while this equals
     * HAS_VEHICLE.
     */
    private VehicleState mVehicleState;

    private AdvancedDvirSections mAdvancedDvirSections;

    public boolean mIsOBD2OdometerSuggestionShown = false;

    private boolean mIsOBD2OffsetUpdated = false;
    private DataGetter mDataGetter;

    /**
     * Writes a location and note onto today's latest entry; nothing happens when today has no log
     * or the log has no entries.
     */
    public static void setLocation(String location, String note) {
        String day = DateFormatter.getFormattedDate(getInstance().getCalendar());

        try {
            DailyLog log = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder().where()
                    .ne("pending", true).and().eq("day", day).and().eq("idDriver",
                            getInstance().getCurrentUserId()).queryForFirst();
            if (log != null && log.getEntries() != null && log.getEntries().size() > 0) {
                List<DailyLogEntry> entries = new LinkedList<>(log.getEntries());
                // Sorts by DailyLogEntry's natural order; the code here and below treats the last
                // element after sorting as the current entry.
                Collections.sort(entries);
                DailyLogEntry lastEntry = entries.get(entries.size() - 1);
                // Reloads the row first, so the update writes current values for every column
                // besides location and note.
                DatabaseProvider.getInstance().getDailyLogEntryDao().refresh(lastEntry);
                lastEntry.setLocation(location);
                lastEntry.setNote(note);
                DatabaseProvider.getInstance().getDailyLogEntryDao().update(lastEntry);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a short place label: "Locality, AdminArea" when both exist, the one present when only
     * one exists, and an empty string for a null address or when both are null; e.g. locality
     * Springfield and admin area Ohio give "Springfield, Ohio".
     */
    public static String getLocationFromAddress(Address a) {
        if (a == null) {
            return "";
        }

        if (a.getAdminArea() != null) {
            if (a.getLocality() != null) {
                return a.getLocality() + ", " + a.getAdminArea();
            }

            return a.getAdminArea();
        }


        return (a.getLocality() != null) ? a.getLocality() : "";
    }

    /**
     * Restores exceptions, vehicle type and cycle from preferences before createLogicClasses,
     * because the counters copy those values when they are built.
     */
    private RulesHolder(Context context) {
        mContext = context;
        helper = new PreferencesHelper(context);
        mExceptionTypes = helper.getLastExceptions();
        mVehicleType = helper.getLastVehicleType();
        mCycleType = helper.getLastCycleType();
        createLogicClasses();
        mLastDay = helper.getLastDay();
        if (helper.getSubscriptions() != null) {
            mSubscriptions = helper.getSubscriptions();
        }
        setLastVehicleState();
        mGeocoder = new Geocoder(mContext, Locale.US);
    }

    /**
     * Each call discards the previous instance along with every cached state, flag and alert map.
     */
    public static void init(Context c) {
        mRulesHolder = new RulesHolder(c);
    }

    /**
     * Throws a RuntimeException before init, so static helpers that call it (isToday, setLocation,
     * markAsELD) need init first as well.
     */
    public static RulesHolder getInstance() {
        if (mRulesHolder == null) {
            throw new RuntimeException("rules holder should be initialized before usage");
        }
        return mRulesHolder;
    }

    /**
     * Compares with today's date formatted from getCalendar, that is, in the user's time zone; a
     * null string gives false.
     */
    public static boolean isToday(String dateString) {
        if (dateString == null) {
            return false;
        }

        String todayStr = DateFormatter.getFormattedDate(getInstance().getCalendar());

        return dateString.equals(todayStr);
    }

    public static boolean isToday(Calendar c) {
        String todayDateString = DateFormatter.getFormattedDate(c);

        return isToday(todayDateString);
    }

    /**
     * Minutes since midnight in the calendar's time zone, from 0 to 1439; e.g. 13:45 gives 13 * 60
     * + 45 = 825.
     */
    public static long getMinutes(Calendar calendar) {
        return calendar.get(Calendar.HOUR_OF_DAY) * MINUTES_IN_HOUR +
                calendar.get(Calendar.MINUTE);
    }

    /**
     * Exact, case-sensitive match; "aobrd" or null give false.
     */
    public static boolean isAOBRD(String deviceName) {
        if (deviceName != null && "AOBRD".equals(deviceName)) {
            return true;
        }
        return false;
    }

    /**
     * Marks the current entry as coming from the ELD and read-only when it is Driving or OnDuty,
     * and stamps ELD meta info unless personal use is on; it returns at once for AOBRD users.
     */
    public static void markAsELD(Context context) {
        //Dont mark as ELD if AOBRD
        if (new PreferencesHelper(context).getIsAOBRD()) {
            return;
        }
        String day = DateFormatter.getFormattedDate(getInstance().getCalendar());

        try {
            DailyLog log = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder().where()
                    .ne("pending", true).and().eq("day", day).and().eq("idDriver",
                            getInstance().getCurrentUserId()).queryForFirst();
            if (log != null && log.getEntries() != null && log.getEntries().size() > 0) {
                List<DailyLogEntry> entries = new LinkedList<>(log.getEntries());
                Collections.sort(entries);
                DailyLogEntry lastEntry = entries.get(entries.size() - 1);
                DatabaseProvider.getInstance().getDailyLogEntryDao().refresh(lastEntry);
                //check if there is an ongoing driving or on-duty log
                if (lastEntry.getDriverState() == DriverState.Driving
                        || lastEntry.getDriverState() == DriverState.OnDuty) {
                    lastEntry.setFromEld(true);
                    lastEntry.setReadOnly(true);
                }

                // getPC may re-read the flag from today's log, which runs initDay, when its
                // 60-second cache has run out.
                if (!getInstance().getPC()) {
                    EldMetaInfoSetter.setMetaInfo(context, lastEntry);
                }
                DatabaseProvider.getInstance().getDailyLogEntryDao().update(lastEntry);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the requested condition by fixed priority: personal use, yard moves, oil-field
     * waiting, adverse driving, non-dot-trip, AG exemption. When the current entry already carried
     * any condition, an INDICATION_CLEARED value is written first. Only the in-memory flag of the
     * new condition is set; the personal-use branch also sets the oil-field-waiting and AG flags.
     * The returned change is not stored here, so the caller passes it on to
     * indicateConditionChangeDailyLogValue. With nothing requested, every flag is cleared when one
     * was set, otherwise STATE_NOT_CHANGED comes back.
     */
    public static ConditionsChange detectConditionChange(DailyLog dailyLog,
            DailyLogEntry currentDailyLogEntry,
            boolean toPC,
            boolean toYM, boolean toOW,
            boolean toADC, boolean isNDT,
            boolean toAGE,
            Context context, boolean isManual) {

        // True when the current entry already has any condition, which decides whether a clearing
        // value is logged before a new condition starts.
        boolean wasConditions =
                currentDailyLogEntry.getPersonalUse() ||
                        currentDailyLogEntry.getYardMoves() ||
                        currentDailyLogEntry.getOilFieldWaiting() ||
                        currentDailyLogEntry.getAdverseDrivingCondition() ||
                        currentDailyLogEntry.getmNonDotTripEnabled() ||
                        currentDailyLogEntry.getAGExemption();

        if (toPC) {
            if (wasConditions) {
                RulesHolder.getInstance()
                        .indicateConditionChangeDailyLogValue(ConditionsChange.INDICATION_CLEARED,
                                dailyLog, context, isManual);
            }
            RulesHolder.getInstance().setPC(true);
            RulesHolder.getInstance().setOW(true);
            RulesHolder.getInstance().setAGExemption(true);
            return ConditionsChange.PERSONAL_USE;
        } else if (toYM) {
            if (wasConditions) {
                RulesHolder.getInstance()
                        .indicateConditionChangeDailyLogValue(ConditionsChange.INDICATION_CLEARED,
                                dailyLog, context, isManual);
            }
            RulesHolder.getInstance().setYM(true);
            return ConditionsChange.YARD_MOVES;
        } else if (toOW) {
            if (wasConditions) {
                RulesHolder.getInstance()
                        .indicateConditionChangeDailyLogValue(ConditionsChange.INDICATION_CLEARED,
                                dailyLog, context, isManual);
            }
            RulesHolder.getInstance().setOW(true);
            return ConditionsChange.OIL_FIELD_WAITING;
        } else if (toADC) {
            if (wasConditions) {
                RulesHolder.getInstance()
                        .indicateConditionChangeDailyLogValue(ConditionsChange.INDICATION_CLEARED,
                                dailyLog, context, isManual);
            }
            RulesHolder.getInstance().setADC(true);
            return ConditionsChange.ADVERSE_DRIVING_CONDITION;
        } else if (isNDT) {
            if (wasConditions) {
                RulesHolder.getInstance()
                        .indicateConditionChangeDailyLogValue(ConditionsChange.INDICATION_CLEARED,
                                dailyLog, context, isManual);
            }
            RulesHolder.getInstance().setIsNonDotTrip(true);
            return ConditionsChange.NON_DOT_TRIP;
        } else if (toAGE) {
            if (wasConditions) {
                RulesHolder.getInstance()
                        .indicateConditionChangeDailyLogValue(ConditionsChange.INDICATION_CLEARED,
                                dailyLog, context, isManual);
            }
            RulesHolder.getInstance().setAGExemption(true);
            return ConditionsChange.AG_EXEMPTION;
        } else if (wasConditions) {
            RulesHolder.getInstance().setPC(false);
            RulesHolder.getInstance().setYM(false);
            RulesHolder.getInstance().setOW(false);
            RulesHolder.getInstance().setADC(false);
            RulesHolder.getInstance().setIsNonDotTrip(false);
            RulesHolder.getInstance().setAGExemption(false);
            return ConditionsChange.INDICATION_CLEARED;
        }
        return ConditionsChange.STATE_NOT_CHANGED;
    }


    /**
     * Writes a clearing value to today's log only while yard moves is on, which also resets all
     * condition flags through indicateConditionChangeDailyLogValue.
     */
    public static void clearIndicationIfYM(Context context) {
        try {
            if (getInstance().getYM()) {
                getInstance().indicateConditionChangeDailyLogValue(
                        ConditionsChange.INDICATION_CLEARED,
                        getInstance().getDailyLogForToday(), context, false);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats the current time as dd-MM-yyyy HH:mm:ss in the user's time zone, as sent in
     * malfunction reports.
     */
    public static String getFormattedDateForMalfunctionReport() {
        SimpleDateFormat simpleDate = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss",
                Locale.getDefault());
        simpleDate.setTimeZone(getInstance().getCurrentTimeZone());
        return simpleDate.format(getInstance().getCalendar().getTime());
    }

    public static boolean isBluetoothCompatibleAndroidDevice() {
        // Bluetooth Low Energy APIs start at API level 18 (JELLY_BEAN_MR2), so older devices skip
        // the cabin-beacon check.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public Calendar getCalendarDefaultTimeZone() {
        return Calendar.getInstance();
    }

    private Context mContext;

    /**
     * Rebuilds the rule counters; the 30-minute exception goes to MainRulesCounter and the 24-hour
     * exception to CycleRulesCounter, and both are read only at construction.
     */
    private void createLogicClasses() {
        mDataGetter = new DataGetter();

        mCalculationPointCounter = new CalculationPointCounter(mVehicleType, mCycleType);
        mMainRulesCounter = new MainRulesCounter(mVehicleType,
                mExceptionTypes.contains(ExceptionTypes.Minutes30), mCycleType);
        mCycleRulesCounter = new CycleRulesCounter(mCycleType, mVehicleType,
                mExceptionTypes.contains(ExceptionTypes.Hour24));
    }

    public Long getCurrentUserId() {
        return mUserId;
    }

    public void setCurrentUserId(Long mUserId) {
        this.mUserId = mUserId;
    }

    /**
     * Fills mUserId from the "userId" shared preference when unset, defaulting to 0 when the key
     * is absent. The vehicle is refreshed because an ORMLite foreign field holds only its id until
     * refreshed. Returns null when no user row matches or a query fails.
     */
    public User getCurrentUser() {
        User user = null;
        try {
            if (mUserId == null) {
                mUserId = mContext.getSharedPreferences("userId", Context.MODE_PRIVATE).getLong("userId",
                        0);
            }
            if (mUserId != null) {
                user = DatabaseProvider.getInstance().getUserDao().queryForId(mUserId);
            }
            if (user != null && user.getVehicle() != null) {
                DatabaseProvider.getInstance().getVehicleDao().refresh(user.getVehicle());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return user;
    }

    /**
     * Looks in preferences first, then in the user row, then falls back to the device default;
     * TimeZone.getTimeZone turns an unknown ID into GMT.
     */
    public TimeZone getCurrentTimeZone() {
        if (helper == null) {
            helper = new PreferencesHelper(mContext);
        }
        String currentUserTimeZone = helper.getCurrentUserTimeZone();
        if (currentUserTimeZone == null || currentUserTimeZone.isEmpty()) {
            if (getCurrentUser() != null) {
                currentUserTimeZone = getCurrentUser().getCurrentUserTimezone();
            }
        }
        return TimeZone.getTimeZone(currentUserTimeZone == null || currentUserTimeZone.isEmpty() ?
                TimeZone.getDefault().getID() : currentUserTimeZone);
    }

    /**
     * Stores the zone in the field, in preferences and in the user row; the getter reads
     * preferences, not the field.
     */
    public void setCurrentTimeZone(TimeZone currentTimeZone) {
        this.mCurrentTimeZone = currentTimeZone;
        if (helper == null) {
            helper = new PreferencesHelper(mContext);
        }

        helper.setCurrentUserTimeZone(currentTimeZone.getID());

        updateCurrentTimezoneInDb(currentTimeZone.getID());
    }

    public void setVehicleType(VehicleType mVehicleType) {
        this.mVehicleType = mVehicleType;
        createLogicClasses();
    }

    /**
     * Every day string and minute-of-day value in this class comes through here, so all of them
     * follow the user's time zone and not the device's.
     */
    public Calendar getCalendar() {
        return Calendar.getInstance(getCurrentTimeZone());
    }


    /**
     * Stamps the cache time so getCurrentState reuses this state for the next 40 seconds.
     */
    private DriverState cacheDriverState(DriverState state) {
        mLastStateCheckTimeStamp = System.currentTimeMillis();
        return mDriverState = state;
    }

    /**
     * Also copies the entry's yard-moves and personal-use values into mYM and mPC without touching
     * their time stamps, so the flag getters still re-read on their own schedule.
     */
    private DriverState cacheDriverState(DailyLogEntry entry) {
        Log.d(TAG_CACHE,
                "caching: "
                        + entry.getDriverState().name()
                        + " ym: "
                        + entry.getYardMoves()
                        + " pc: "
                        + entry.getPersonalUse()
        );

        mLastStateCheckTimeStamp = System.currentTimeMillis();
        mDriverState = entry.getDriverState();

        mYM = entry.getYardMoves();
        mPC = entry.getPersonalUse();

        return mDriverState;
    }

    /**
     * Forces the next getCurrentState to recompute from today's log.
     */
    private void resetCachedDriverState() {
        mLastStateCheckTimeStamp = -1;
        mDriverState = null;
    }

    /**
     * Returns the cached state inside the 40-second window; otherwise runs initDay, which may
     * create today's log or gap days, and caches the state of today's last entry. Entries are not
     * sorted here, so it relies on the collection's order. With no log, no entries or a failed
     * query it caches OffDuty.
     */
    public DriverState getCurrentState() {
        Thread.currentThread().getStackTrace();
        long currentTime = System.currentTimeMillis();

        if (mDriverState != null && currentTime - mLastStateCheckTimeStamp <
                STATE_CHECK_TIME_PERIOD_MS) {
            long diff = (currentTime - mLastStateCheckTimeStamp);
            final String logText = "reusing driver state: "
                    + mDriverState.name()
                    + " mLast: "
                    + mLastStateCheckTimeStamp
                    + " curr: "
                    + currentTime
                    + " diff: "
                    + diff;

            Log.d(RulesHolder.class.getSimpleName(), logText);

            return mDriverState;
        }

        Log.d(RulesHolder.class.getSimpleName(), "calculating new driver state");

        ConnectionLog.d("DAY_SWITCH", "calling init day from getCurrentState");
        // Runs before the lookup so a day change is handled first and today's log exists whenever
        // a user and vehicle are set up.
        initDay();
        DailyLog dailyLog = null;

        try {
            dailyLog = getDailyLogForToday();
            if (dailyLog == null) {
                return cacheDriverState(DriverState.OffDuty);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        LinkedList<DailyLogEntry> entries = new LinkedList<>();

        if (null != dailyLog) {
            entries = new LinkedList<>(dailyLog.getEntries());
        }

        if (entries.size() == 0) {
            return cacheDriverState(DriverState.OffDuty);
        }
        return cacheDriverState(entries.getLast());
    }

    /**
     * Clears flags that cannot go with the new state (Driving or SleepingBerth end personal use,
     * yard moves and oil-field waiting; leaving Driving ends adverse driving; leaving OnDuty ends
     * non-dot-trip), then either rewrites the current entry or appends a new one. It ends with a
     * broadcast of ACTION_NEW_STATUS.
     */
    public void setCurrentState(DriverState state) {
        if (state == DriverState.Driving || state == DriverState.SleepingBerth) {
            setPC(false);
            setYM(false);
            setOW(false);
        }

        if (state != DriverState.Driving) {
            setADC(false);
        }

        if (state != DriverState.OnDuty) {
            setIsNonDotTrip(false);
        }

        // Dropped before initDay so any getCurrentState call made inside it reads the database
        // instead of the old state.
        resetCachedDriverState();

        ConnectionLog.d("DAY_SWITCH", "calling init day from setCurrentState");
        initDay();
        try {
            DailyLog dailyLog = getDailyLogForToday();

            LinkedList<DailyLogEntry> entries = new LinkedList<>(dailyLog.getEntries());
            DailyLogEntry entry = entries.getLast();
            //check if this entry was just created - than there is no need to create a new one
            if (entryIsJustCreated(entry)) {
                entry.setEndTime(getMinutes(getCalendar()));
                entry.setDriverStatus(state);
                entry.setMetadata(RulesHolder.class.getSimpleName(), "setCurrentState", 649);
                entry.setPersonalUse(this.getPC());
                entry.setYardMoves(this.getYM());
                entry.setOilFieldWaiting(this.getOW());
                entry.setAdverseDrivingCondition(this.getADC());
                entry.setmNonDotTripEnabled(this.getIsNonDotTrip());
                // The positioning malfunction marks location data as coming from that mode for the
                // rewritten entry.
                if (getInstance().getAlertsForMalfunctions()
                        .containsKey(ViolationType.POSITIONING_COMPLIANCE_MALFUNCTION)) {
                    entry.setLocationEntryType(LocationEntryType.PCM.toString());
                }
                DatabaseProvider.getInstance().getDailyLogEntryDao().update(entry);
            } else {
                // Extends the previous entry's end to now, so the new entry starts where it ends
                // and no minutes are left unaccounted for.
                logCurrentTime();

                DailyLogEntry newEntry = new DailyLogEntry(dailyLog);
                newEntry.setDriverStatus(state);
                newEntry.setMetadata(RulesHolder.class.getSimpleName(), "setCurrentState", 666);
                // Start and end are both now; later logCurrentTime calls push the end forward.
                long currTime = getMinutes(getCalendar());
                newEntry.setStartTime(currTime);
                newEntry.setEndTime(currTime);
                newEntry.setLocation("");
                newEntry.setNote("");
                newEntry.setPersonalUse(getInstance().getPC());
                newEntry.setYardMoves(getInstance().getYM());
                newEntry.setOilFieldWaiting(getInstance().getOW());
                newEntry.setAGExemption(getInstance().getAGExemption());
                newEntry.setAdverseDrivingCondition(getInstance().getADC());
                newEntry.setmNonDotTripEnabled(this.getIsNonDotTrip());
                newEntry.setmVehicleId(this.getCurrentVehicleId());
                if (new PreferencesHelper(mContext).getIsAOBRD()) {
                    newEntry.setmIsAOBRDEdit(true);
                }

                if (getInstance().getAlertsForMalfunctions()
                        .containsKey(ViolationType.POSITIONING_COMPLIANCE_MALFUNCTION)) {
                    newEntry.setLocationEntryType(LocationEntryType.PCM.toString());
                }

                // Odometer and engine hours at the start become the baseline that
                // updateDistanceAndEngineHours subtracts from while this entry is Driving.
                EldData lastData = EldService.getLastData(mContext);

                newEntry.setEngineHours(lastData.getEngineHours());
                newEntry.setmEndEngineHours(lastData.getEngineHours());
                newEntry.setOdometer(lastData.getOdometer());

                newEntry.setDistance(0.0);
                if (state == DriverState.Driving) {
                    ConnectionLog.d("DISTANCE",
                            "new driving Entry: odometer" + lastData.getOdometer());
                }
                newEntry.setAdverseDrivingCondition(getInstance().getADC());
                newEntry.setmNonDotTripEnabled(this.getIsNonDotTrip());

                DatabaseProvider.getInstance().getDailyLogEntryDao()
                        .createIfNotExists(newEntry);
            }

            // Dropped again: a reader on another thread may have cached the old state meanwhile.
            resetCachedDriverState();
            mContext.sendBroadcast(new Intent(RulesHolder.ACTION_NEW_STATUS));

            // Runs after the entry is saved so the yard-moves reset marker matches the flag the
            // new entry carries.
            setYardMovesResetState();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the stored yard-moves reset marker once when yard moves is on and the last engine
     * status read from preferences is true; it stays set until yard moves is off, which clears it.
     */
    private void setYardMovesResetState() {
        if (getYM()) {
            if (!helper.shouldResetYardMoves()) {
                if (helper.getLastEngineStatus()) {
                    helper.setShouldResetYardMoves(true);
                }
            }
        } else {
            helper.setShouldResetYardMoves(false);
        }
    }

    private boolean isToday(DailyLog dailyLog) {
        return dailyLog.getDay().equals(DateFormatter.getFormattedDate(getCalendar()));
    }

    /**
     * Creates today's log starting in the given state with every condition flag off.
     */
    private void initToday(DriverState startState) {
        initToday(startState, false, false, false,
                false, false, false);
    }

    /**
     * Creates today's non-pending log with one entry running from minute 0 to now in startState,
     * carrying the given flags and the latest ELD readings. When the log already exists it only
     * updates mLastDay and returns, so the flags are not applied. Without a user or vehicle it
     * returns before mLastDay changes, so the next initDay tries again.
     */
    private void initToday(DriverState startState, boolean isPC, boolean isYM, boolean isOW,
            boolean isADC, boolean isNDT, boolean isAG) {
        Log.d("DL", "init Today");
        ConnectionLog.d("DAY_SWITCH",
                "Date : " + DateFormatter.getCurrentDateTimeString() + "," + "initTodayCalled "
                        + "Driver state : "
                        + startState.getNetworkName()
                        + " isPC : "
                        + isPC
                        + " isYM : "
                        + isYM
                        + " isOW : "
                        + isOW);
        try {
            Calendar c = getCalendar();
            User user = getCurrentUser();

            if (user == null || user.getVehicle() == null) {
                ConnectionLog.d("DAY_SWITCH", "User or vehicle null-skipping log creation");
                return;
            }

            Vehicle vehicle = DatabaseProvider.getInstance().getVehicleDao()
                    .queryForId(user.getVehicle().getId());

            // Builds the log in memory only; its day string is used in the existence query below
            // before anything is saved.
            DailyLog dailyLog = getDailyLog(DateFormatter.getFormattedDate(c), user, vehicle);

            //check if log for today is already created
            List<DailyLog> logs = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder()
                    .where()
                    .ne("pending", true).and().eq("day", dailyLog.getDay()).and().eq("idDriver",
                            user.getId()).query();
            if (logs != null && !logs.isEmpty()) {
                Log.d("DL", "reusing existed daily log");
                mLastDay = DateFormatter.getFormattedDate(c);

                ConnectionLog.d("DAY_SWITCH", "Log already existing in db - skipping log creation");

                return;
            }

            dailyLog.setDistance(0.0);
            dailyLog.setFromLocation("");
            dailyLog.setToLocation("");
            dailyLog.setNotes("");
            PreferencesHelper preferencesHelper = new PreferencesHelper(mContext);
            // The ELD authentication value is the stored ESN for that one protocol and the paired
            // device address for every other.
            if (preferencesHelper.getActiveProtocol()
                    .equals(InterfaceProtocol.CalAmpLMU3640)) {
                dailyLog.setEldAuthValue(preferencesHelper.getESN());
            } else {
                dailyLog.setEldAuthValue(EldService.getDeviceAddress(mContext));
            }

            Dao<DailyLog, Long> logDao = DatabaseProvider.getInstance().getDailyLogDao();
            DailyLog result = logDao.createIfNotExists(dailyLog);
            // Refreshing fills the generated id, which the DailyLogEntry constructor needs to link
            // the entry to this log.
            logDao.refresh(result);

            DailyLogEntry logEntry = new DailyLogEntry(result);
            logEntry.setDriverStatus(startState);
            logEntry.setMetadata(RulesHolder.class.getSimpleName(), "initToday", 790);
            // Starting at minute 0 makes the carried-over state cover today from midnight up to
            // the moment of creation.
            logEntry.setStartTime(0L);
            logEntry.setEndTime(getMinutes(c));
            logEntry.setLocation("");
            logEntry.setNote("");
            logEntry.setPersonalUse(isPC);
            logEntry.setYardMoves(isYM);
            logEntry.setOilFieldWaiting(isOW);
            logEntry.setAGExemption(isAG);
            logEntry.setAdverseDrivingCondition(isADC);
            logEntry.setmNonDotTripEnabled(isNDT);
            // set isAobrdEdit
            if (new PreferencesHelper(mContext).getIsAOBRD()) {
                logEntry.setmIsAOBRDEdit(true);
            }

            logEntry.setmVehicleId(this.getCurrentVehicleId());

            EldData lastData = EldService.getLastData(mContext);
            logEntry.setEngineHours(lastData.getEngineHours());
            logEntry.setmEndEngineHours(lastData.getEngineHours());
            logEntry.setOdometer(lastData.getOdometer());

            DatabaseProvider.getInstance().getDailyLogEntryDao()
                    .createIfNotExists(logEntry);

            // Refreshed again so the log's entry collection includes the entry just created.
            logDao.refresh(result);

            mLastDay = DateFormatter.getFormattedDate(c);

            // Only personal use, yard moves, oil-field waiting and non-dot-trip are pushed into
            // the in-memory flags; adverse driving and AG exemption are left to their own cache
            // refresh.
            setPC(isPC);
            setYM(isYM);
            setOW(isOW);
            setIsNonDotTrip(isNDT);

            new PreferencesHelper(mContext).setLastDay(mLastDay);

            ConnectionLog.d("DAY_SWITCH",
                    "Log created Status: " + startState.getNetworkName() + " Last Day: " + mLastDay);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills a missing past day with a log holding a single OffDuty entry from minute 0 to 1440,
     * using the existing time zone for the UTC offset field and the current terminal address.
     */
    private void createGapDay(String dayStr) {
        Log.d("DL", "createGap - " + dayStr);
        try {
            User user = getCurrentUser();

            if (user == null || user.getVehicle() == null) {
                return;
            }

            Vehicle vehicle = DatabaseProvider.getInstance().getVehicleDao()
                    .queryForId(user.getVehicle().getId());

            DailyLog dailyLog = getDailyLog(dayStr, user, vehicle);
            dailyLog.setDistance(0.0);
            dailyLog.setFromLocation("");
            dailyLog.setToLocation("");
            dailyLog.setNotes("");
            // The display name is upper-cased and GMT becomes UTC; e.g. "GMT-05:00" gives
            // "UTC-05:00".
            String zoneId = gmtToUtc(RulesHolder.getInstance().getExistingTimeZone().getDisplayName());
            dailyLog.setTimezoneOffsetFromUtc(zoneId);

            String terminalAddress = getTerminalAddress();
            dailyLog.setTerminal(terminalAddress == null ? "" : terminalAddress);

            Dao<DailyLog, Long> logDao = DatabaseProvider.getInstance().getDailyLogDao();
            DailyLog result = logDao.createIfNotExists(dailyLog);
            logDao.refresh(result);

            DailyLogEntry logEntry = new DailyLogEntry(result);
            logEntry.setDriverStatus(DriverState.OffDuty);
            logEntry.setMetadata(RulesHolder.class.getSimpleName(), "createGapDay", 855);
            ConnectionLog.d("MNS",
                    "Date : " + DateFormatter.getCurrentDateTimeString() + "," + " method name: createGapDay "
                            + "Driver state : onduty Notes: setting driver state to onduty");
            logEntry.setStartTime(0L);
            logEntry.setEndTime(MAX_TIME);
            logEntry.setLocation("");
            logEntry.setNote("");
            logEntry.setmVehicleId(this.getCurrentVehicleId());
            DatabaseProvider.getInstance().getDailyLogEntryDao()
                    .createIfNotExists(logEntry);
            logDao.refresh(result);

            DatabaseProvider.getInstance().getDailyLogEntryDao().refresh(logEntry);
            Log.d("DL", "added dl id = " + result.getId() + " entid = " + logEntry.getId());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds an unsaved DailyLog for the given day from company, user, vehicle and preference
     * data; the caller decides whether to save it. A failed company refresh is only printed, and
     * the build goes on with whatever company data is loaded.
     */
    private DailyLog getDailyLog(String day, User user, Vehicle vehicle) {
        try {
            DatabaseProvider.getInstance().getCompanyDao().refresh(user.getCompany());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        PreferencesHelper helper = new PreferencesHelper(mContext);

        DailyLog dailyLog = new DailyLog(
                user.getCompany().getAddress(),
                getInstance().getTerminalAddress(),
                user,
                vehicle,
                day,
                mCycleType, gmtToUtc(helper.getLastTimeZone()), getDeviceType(helper.getIsAOBRD(),
                helper.getUseEld()), helper.getLastTimeZone()
        );

        dailyLog.setDriverName(user.getFirstName() + " " + user.getLastName());
        dailyLog.setVehicleName(vehicle.getName());

        dailyLog.setCarrierName(user.getCompany().getName());
        dailyLog.setMainOffice(getMainOfficeAddress(user));
        dailyLog.setCity(user.getCompany().getCity());
        dailyLog.setState(user.getCompany().getState());

        if (null != vehicle.getTrailers() && vehicle.getTrailers().size() > 0) {
            StringBuilder trailers = new StringBuilder();
            for (Trailer trailer : vehicle.getTrailers()) {
                trailers.append(trailer.getName());
                trailers.append(", ");
            }
            // Removes the trailing ", " left by the loop; e.g. trailers A and B give "A, B".
            trailers.delete(trailers.length() - 2, trailers.length());
            dailyLog.setTrailerName(trailers.toString());
        }
        return dailyLog;
    }

    private String getTerminalFullAddress(User user) {
        StringBuilder stringBuilder = new StringBuilder();
        if (user.getCompany().getmTerminalAddress() != null && !user.getCompany()
                .getmTerminalAddress().equals("")) {
            stringBuilder.append(user.getCompany().getmTerminalAddress());
            stringBuilder.append(" ");
        }
        if (user.getCompany().getmTerminalCity() != null && !user.getCompany().getmTerminalCity()
                .equals("")) {
            stringBuilder.append(user.getCompany().getmTerminalCity());
        }

        if (user.getCompany().getmTerminalState() != null && !user.getCompany()
                .getmTerminalState().equals("")) {
            stringBuilder.append(", ");
            stringBuilder.append(user.getCompany().getmTerminalState());
        }
        stringBuilder.append(getTerminalZipCode());
        return stringBuilder.toString();
    }

    /**
     * Joins the company's address parts as "address city, state. zip", each part only when
     * non-empty; e.g. parts A, C, S and zip Z give "A C, S. Z".
     */
    private String getMainOfficeAddress(User user) {
        StringBuilder stringBuilder = new StringBuilder();
        if (user.getCompany().getAddress() != null && !user.getCompany().getAddress().equals("")) {
            stringBuilder.append(user.getCompany().getAddress());
            stringBuilder.append(" ");
        }
        if (user.getCompany().getCity() != null && !user.getCompany().getCity().equals("")) {
            stringBuilder.append(user.getCompany().getCity());
        }

        if (user.getCompany().getState() != null && !user.getCompany().getState().equals("")) {
            stringBuilder.append(", ");
            stringBuilder.append(user.getCompany().getState());
        }
        stringBuilder.append(getCompanyZipCode());
        return stringBuilder.toString();
    }

    /**
     * Returns ". " plus the stored terminal zip, or an empty string when the stored zip is empty.
     */
    private String getTerminalZipCode() {
        StringBuilder stringBuilder = new StringBuilder();
        PreferencesHelper helper = new PreferencesHelper(mContext);
        String terminalZipCode = helper.getTerminalZipCode();
        if (!terminalZipCode.equals("")) {
            stringBuilder.append(". ");
            stringBuilder.append(terminalZipCode);
        }
        return stringBuilder.toString();
    }

    private String getCompanyZipCode() {
        StringBuilder stringBuilder = new StringBuilder();
        PreferencesHelper helper = new PreferencesHelper(mContext);
        String companyZipCode = helper.getCompanyZipCode();
        if (!companyZipCode.equals("")) {
            stringBuilder.append(". ");
            stringBuilder.append(companyZipCode);
        }
        return stringBuilder.toString();
    }

    /**
     * Keeps today's timeline up to the current minute, but only for today's log with no external
     * id. An empty log gets an OffDuty entry from midnight to now; otherwise the last sorted
     * entry's end is moved to now.
     */
    protected void logCurrentTime() {
        try {
            DailyLog dailyLog = getDailyLogForToday();
            if (dailyLog != null && isToday(dailyLog) && dailyLog.getExternalId() == null) {
                LinkedList<DailyLogEntry> entries = new LinkedList<>(dailyLog.getEntries());
                Collections.sort(entries);
                if (entries.size() == 0) {
                    DailyLogEntry logEntry = new DailyLogEntry(dailyLog);
                    logEntry.setDriverStatus(DriverState.OffDuty);
                    logEntry.setMetadata(RulesHolder.class.getSimpleName(), "logCurrentTime", 977);
                    ConnectionLog.d("MNS", "Date : " + DateFormatter.getCurrentDateTimeString()
                            + "," + " method name: logCurrentTime Driver state : off duty Note: "
                            + "setting driver state to off-duty");
                    logEntry.setStartTime(0L);
                    logEntry.setEndTime(getMinutes(getCalendar()));
                    logEntry.setLocation("");
                    logEntry.setNote("");
                    if (new PreferencesHelper(mContext).getIsAOBRD()) {
                        logEntry.setmIsAOBRDEdit(true);
                    }
                    EldData lastData = EldService.getLastData(mContext);
                    logEntry.setEngineHours(lastData.getEngineHours());
                    logEntry.setmEndEngineHours(lastData.getEngineHours());
                    logEntry.setOdometer(lastData.getOdometer());
                    logEntry.setmVehicleId(this.getCurrentVehicleId());
                    DatabaseProvider.getInstance().getDailyLogEntryDao()
                            .createIfNotExists(logEntry);
                    DatabaseProvider.getInstance().getDailyLogDao().refresh(dailyLog);
                } else {
                    DailyLogEntry entry = entries.getLast();
                    setEndTime(entry, getMinutes(getCalendar()));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the current vehicle's trailer names into today's log as a ", "-joined list, writing
     * an empty string when the vehicle has none. It shares this instance's lock with initDay.
     */
    public synchronized void updateTrailers() {
        try {
            if (getCurrentUser().getVehicle() == null) {
                return;
            }
            Vehicle vehicle = DatabaseProvider.getInstance().getVehicleDao()
                    .queryForId(getCurrentUser().getVehicle().getId());
            if (vehicle == null) {
                return;
            }
            String trailers = "";
            if (null != vehicle.getTrailers() && vehicle.getTrailers().size() > 0) {
                StringBuilder trailerNames = new StringBuilder();
                for (Trailer trailer : vehicle.getTrailers()) {
                    trailerNames.append(trailer.getName());
                    trailerNames.append(", ");
                }
                trailerNames.delete(trailerNames.length() - 2, trailerNames.length());
                trailers = trailerNames.toString();
            }

            DailyLog dailyLog = getDailyLogForToday();
            if (dailyLog != null) {
                dailyLog.setTrailerName(trailers);

                DatabaseProvider.getInstance().getDailyLogDao().update(dailyLog);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Day-rollover logic, synchronized so two callers cannot both create today's log. Without an
     * auth token it does nothing. It first stretches or closes the previous day, then takes one of
     * three paths: no remembered day, the remembered day is today, or the day has changed. Each
     * path fills missing days inside the last two weeks and makes sure today's log exists.
     */
    public synchronized void initDay() {
        if (NetworkProvider.getProvider().getAuthToken() == null) {
            return;
        }
        String today = DateFormatter.getFormattedDate(getCalendar());
        // Lower bound of the gap-filling window: with today as day D, missing logs are created
        // from D-14 up to D-1 at most.
        Calendar todayMinus14 = DateFormatter.getDateFromDateStr(today);
        todayMinus14.add(Calendar.DATE, -14);

        // At any minute but the very first of the day, the latest earlier log is passed through
        // getDailyLog, which stretches its last entry to 1440 when that day's entries total less;
        // only this side effect matters, as the result is not used.
        if (getMinutes(getCalendar()) != 0) {
            try {
                DailyLog dailyLog = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder()
                        .orderBy("day", false).where().ne("pending", true).and().lt("day",
                                today).and().eq("idDriver", getInstance().getCurrentUserId())
                        .queryForFirst();
                if (dailyLog != null) {
                    dailyLog = getDailyLog(dailyLog);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        } else {
            // Exactly at minute 0 the remembered day's last entry is closed at 1440 directly.
            try {
                DailyLog dailyLog = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder()
                        .where().ne("pending", true).and().eq("day", mLastDay).and().eq("idDriver",
                                getInstance().getCurrentUserId()).queryForFirst();
                if (dailyLog != null) {
                    LinkedList<DailyLogEntry> entries = new LinkedList<>(dailyLog.getEntries());
                    DailyLogEntry entry = entries.getLast();
                    entry.setEndTime(MAX_TIME);
                    DatabaseProvider.getInstance().getDailyLogEntryDao().update(entry);
                    DatabaseProvider.getInstance().getDailyLogDao().refresh(dailyLog);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        // No remembered day, as on a first start: gaps are filled from the database and today's
        // log is created with the state carried over from the latest earlier log.
        if (mLastDay == null) {
            //in case there is something in db
            try {
                DailyLog lastDb = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder()
                        .orderBy("day", true).where().ne("pending", true).and().eq("idDriver",
                                getInstance().getCurrentUserId()).queryForFirst();
                DailyLog rightOne = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder()
                        .where().ne("pending", true).and().eq("day",
                                DateFormatter.getFormattedDate(todayMinus14)).and().eq("idDriver",
                                getInstance().getCurrentUserId()).queryForFirst();
                // When a log exists at D-14, the loop starts at the day after the earliest stored
                // log instead, if that is later than D-14.
                if (lastDb != null && rightOne != null) {
                    Calendar dbLastOne = DateFormatter.getDateFromDateStr(getDailyLog(lastDb)
                            .getDay());
                    dbLastOne.add(Calendar.DATE, 1);

                    if (todayMinus14.getTime().compareTo(dbLastOne.getTime()) <= 0) {
                        todayMinus14 = dbLastOne;
                    }
                }
                if (getCalendar().after(todayMinus14)) {
                    // Walks one day at a time up to, but not including, today, creating only the
                    // days that have no non-pending log.
                    while (!DateFormatter.getFormattedDate(todayMinus14).equals(today)) {
                        DailyLog log = DatabaseProvider.getInstance().getDailyLogDao()
                                .queryBuilder().where().ne("pending", true).and().eq("day",
                                        DateFormatter.getFormattedDate(todayMinus14)).and()
                                .eq("idDriver", getInstance().getCurrentUserId()).queryForFirst();
                        if (log == null) {
                            //creating log for the days between last log and today
                            //  if it is somehow missing
                            createGapDay(DateFormatter.getFormattedDate(todayMinus14));
                        }
                        todayMinus14.add(Calendar.DATE, 1);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            DriverState status = DriverState.OffDuty;
            ConnectionLog.d("DAY_SWITCH", "set default driver state: " + status.getNetworkName());
            //take last entry from last day log
            DailyLog lastLog = getLastDaysLog(today);
            boolean isOW = false;
            if (lastLog != null) {
                LinkedList<DailyLogEntry> lastDayEntries = new LinkedList<>(lastLog.getEntries());
                if (!lastDayEntries.isEmpty()) {
                    Collections.sort(lastDayEntries);
                    DailyLogEntry lastDayLastEntry = lastDayEntries.getLast();
                    // Only the state and the oil-field-waiting flag carry over on this path; every
                    // other flag starts off.
                    status = lastDayLastEntry.getDriverState();
                    isOW = lastDayLastEntry.getOilFieldWaiting();
                }
            }
            initToday(status, false, false, isOW, false, false,
                    false);
            // Set directly so the next getCurrentState inside its window returns the carried
            // state; the time stamp is not touched here.
            mDriverState = status;
            mContext.sendBroadcast(new Intent(RulesHolder.ACTION_NEW_STATUS));
        } else {
            int hours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            int minutes = Calendar.getInstance().get(Calendar.MINUTE);
            //check if there is a gap between log current day and last one in database
            if (today.equals(mLastDay)) {
                try {
                    DailyLog dbLastOne = DatabaseProvider.getInstance().getDailyLogDao()
                            .queryBuilder().orderBy("day", true).where().ne("pending",
                                    true).and().eq("idDriver",
                                    getInstance().getCurrentUserId()).queryForFirst();
                    DailyLog rightOne = DatabaseProvider.getInstance().getDailyLogDao()
                            .queryBuilder().where().ne("pending", true).and().eq("day",
                                    DateFormatter.getFormattedDate(todayMinus14)).and().eq("idDriver",
                                    getInstance().getCurrentUserId()).queryForFirst();
                    if (dbLastOne != null && rightOne != null) {
                        Calendar dbLastOneDate = DateFormatter.getDateFromDateStr(getDailyLog(
                                dbLastOne)
                                .getDay());
                        dbLastOneDate.add(Calendar.DATE, 1);

                        if (todayMinus14.getTime().compareTo(dbLastOneDate.getTime()) <= 0) {
                            todayMinus14 = dbLastOneDate;
                        }
                    }
                    if (getCalendar().after(todayMinus14)) {
                        while (!DateFormatter.getFormattedDate(todayMinus14).equals(today)) {
                            DailyLog log = DatabaseProvider.getInstance().getDailyLogDao()
                                    .queryBuilder().where().ne("pending", true).and().eq("day",
                                            DateFormatter.getFormattedDate(todayMinus14)).and()
                                    .eq("idDriver", getInstance().getCurrentUserId())
                                    .queryForFirst();
                            if (log == null) {
                                //creating log for the days between last log and today
                                //  if it is somehow missing
                                createGapDay(DateFormatter.getFormattedDate(todayMinus14));
                            }
                            todayMinus14.add(Calendar.DATE, 1);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                try {
                    DailyLog log = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder()
                            .where().ne("pending", true).and().eq("day",
                                    today).and().eq("idDriver",
                                    getInstance().getCurrentUserId()).queryForFirst();
                    if (log != null) {
                        logCurrentTime();
                    } else {
                        initToday(DriverState.OffDuty);
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            } else {
                // The day has changed since mLastDay.
                try {
                    DailyLog dailyLog = DatabaseProvider.getInstance().getDailyLogDao()
                            .queryBuilder().where().ne("pending", true).and().eq("day",
                                    mLastDay).and().eq("idDriver",
                                    getInstance().getCurrentUserId()).queryForFirst();

                    if (dailyLog != null) {
                        LinkedList<DailyLogEntry> entries = new LinkedList<>(dailyLog.getEntries());
                        if (entries.size() > 0) {
                            Collections.sort(entries);
                            Log.i("MNS",
                                    "daily log end time - next day" + entries.getLast().getEndTime
                                            ());
                            // At minute 0 the remembered day's last entry is closed at 1440 and
                            // the log is reloaded so later steps see the new end time; at other
                            // minutes getDailyLog stretches it only when its entries total less
                            // than 1440.
                            if (getMinutes(getCalendar()) == 0) {
                                DailyLogEntry entry = entries.getLast();
                                entry.setEndTime(MAX_TIME);
                                DatabaseProvider.getInstance().getDailyLogEntryDao().update(entry);
                                DatabaseProvider.getInstance().getDailyLogDao().refresh(dailyLog);
                                dailyLog = DatabaseProvider.getInstance().getDailyLogDao()
                                        .queryForId(dailyLog.getId());
                                entries = new LinkedList<>(dailyLog.getEntries());
                                if (entries.size() > 0) {
                                    Collections.sort(entries);
                                    Log.i("MNS",
                                            "daily log end time - AFTER SAVING" + entries.getLast()
                                                    .getEndTime());
                                }
                            } else {
                                dailyLog = getDailyLog(dailyLog);
                            }
                        }
                    }

                    // No log for the remembered day: today starts OffDuty and every missing day
                    // from D-14 on is created.
                    if (dailyLog == null) {
                        initToday(DriverState.OffDuty);
                        if (getCalendar().after(todayMinus14)) {
                            while (!DateFormatter.getFormattedDate(todayMinus14).equals(today)) {
                                DailyLog log = null;
                                try {
                                    log = DatabaseProvider.getInstance().getDailyLogDao()
                                            .queryBuilder().where().ne("pending", true).and()
                                            .eq("day", DateFormatter.getFormattedDate(todayMinus14))
                                            .and().eq("idDriver",
                                                    getInstance().getCurrentUserId())
                                            .queryForFirst();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                                if (log == null) {
                                    //creating log for the days between last log and today
                                    //  if it is somehow missing
                                    createGapDay(DateFormatter.getFormattedDate(todayMinus14));
                                }
                                todayMinus14.add(Calendar.DATE, 1);
                            }
                        }
                    } else {
                        dailyLog = getDailyLog(dailyLog);
                        LinkedList<DailyLogEntry> entries = new LinkedList<>(dailyLog.getEntries());
                        if (entries.size() > 0) {
                            Collections.sort(entries);
                        }
                        // Logs that already carry an external id are left unchanged.
                        if (dailyLog.getExternalId() == null && entries.size() > 0) {
                            setEndTime(entries.getLast(), MAX_TIME);
                        }
                        DriverState drivingState = DriverState.OffDuty;
                        boolean isPC = false;
                        boolean isYM = false;
                        boolean isOW = false;
                        boolean isADC = false;
                        boolean isNDT = false;
                        boolean isAG = false;
                        // Carry-over happens only from yesterday's log: the state of its last
                        // entry continues today, together with just the flags that go with that
                        // state (OffDuty keeps personal use, AG exemption and oil-field waiting;
                        // OnDuty keeps yard moves and non-dot-trip; Driving keeps adverse
                        // driving).
                        if (isYesterday(dailyLog)) {
                            if (entries.size() > 0) {
                                DailyLogEntry lastEntry = entries.getLast();
                                drivingState = entries.getLast().getDriverState();
                                if (drivingState == DriverState.OffDuty) {
                                    isPC = lastEntry.getPersonalUse();
                                    isAG = lastEntry.getAGExemption();
                                    isOW = lastEntry.getOilFieldWaiting();
                                } else if (drivingState == DriverState.OnDuty) {
                                    isYM = lastEntry.getYardMoves();
                                    isNDT = lastEntry.getmNonDotTripEnabled();
                                } else if (drivingState == DriverState.Driving) {
                                    isADC = lastEntry.getAdverseDrivingCondition();
                                }
                            }
                        } else {
                            ConnectionLog.d("DAY_SWITCH",
                                    "No yesterday's log available " + drivingState.getNetworkName
                                            ());
                            Calendar todayCalendar = DateFormatter.getDateFromDateStr(dailyLog.getDay());
                            todayCalendar.add(Calendar.DATE, 1);

                            Calendar todayMinus7 = Calendar.getInstance();

                            todayMinus7.add(Calendar.DATE, -7);

                            for (int i = 0; i < 7; i++) {
                                todayMinus7.add(Calendar.DATE, 1);
                            }

                            // Gap filling starts at the day after the remembered log when that is
                            // later than D-14, so days before the remembered log are not
                            // recreated.
                            if (todayMinus14.getTime().compareTo(todayCalendar.getTime()) <= 0) {
                                todayMinus14 = todayCalendar;
                            }
                            if (getCalendar().after(todayMinus14)) {
                                while (!DateFormatter.getFormattedDate(todayMinus14).equals(today)) {
                                    DailyLog log = DatabaseProvider.getInstance().getDailyLogDao()
                                            .queryBuilder().where().ne("pending", true).and().eq
                                                    ("day",
                                            DateFormatter.getFormattedDate(todayMinus14)).and().eq("idDriver",
                                            getInstance().getCurrentUserId()).queryForFirst();
                                    if (log == null) {
                                        //creating log for the days between last log and today
                                        //  if it is somehow missing
                                        createGapDay(DateFormatter.getFormattedDate(todayMinus14));
                                    }
                                    todayMinus14.add(Calendar.DATE, 1);
                                }
                            }
                        }
                        DailyLog log = DatabaseProvider.getInstance().getDailyLogDao()
                                .queryBuilder().where().ne("pending", true).and().eq("day",
                                        today).and().eq("idDriver",
                                        getInstance().getCurrentUserId()).queryForFirst();
                        // Today's log may already exist, e.g. made by another path; then its
                        // timeline is only extended to now.
                        if (log == null) {
                            //today's log is missing, creating it
                            ConnectionLog.d("DAY_SWITCH",
                                    "initialising today log with status" + drivingState
                                            .getNetworkName());
                            initToday(drivingState, isPC, isYM, isOW, isADC, isNDT, isAG);
                            mDriverState = drivingState;
                            mContext.sendBroadcast(new Intent(RulesHolder.ACTION_NEW_STATUS));
                        } else {
                            //ok, log is already created
                            logCurrentTime();
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Latest non-pending log strictly before today for the current driver, after getDailyLog has
     * stretched its last entry where needed; null when there is none or a query fails.
     */
    private DailyLog getLastDaysLog(String today) {
        DailyLog lastLog = null;
        try {
            lastLog = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder().orderBy
                    ("day", false).where().ne("pending", true).and().lt("day",
                    today).and().eq("idDriver", getInstance().getCurrentUserId()).queryForFirst();
            if (lastLog != null) {
                lastLog = getDailyLog(lastLog);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lastLog;
    }

    /**
     * Sums end minus start over all entries; when the sum is under 1440 and the day is not today,
     * the last entry in the collection's order is ended at 1440 and the log is reloaded. E.g.
     * entries 0-600 and 600-900 total 900, so the second entry's end becomes 1440.
     */
    private DailyLog getDailyLog(DailyLog logData) throws SQLException {
        int totalLen = 0;
        ForeignCollection<DailyLogEntry> entriesCollection = logData.getEntries();
        if (entriesCollection != null) {
            for (DailyLogEntry logEntry : logData.getEntries()) {
                totalLen += (logEntry.getEndTime() - logEntry.getStartTime());
            }
        }
        if (logData.getEntries().size() > 0 && totalLen < MAX_TIME && !DateFormatter.isToday(logData
                .getDay())) {
            DailyLogEntry entry = (DailyLogEntry) logData.getEntries().toArray()[logData.getEntries()
                    .size() - 1];
            entry.setEndTime(MAX_TIME);
            DatabaseProvider.getInstance().getDailyLogEntryDao().createOrUpdate(entry);
            logData = DatabaseProvider.getInstance().getDailyLogDao().queryForId(logData.getId());
        }
        return logData;
    }

    /**
     * Sets and saves the end minute in one step.
     */
    private void setEndTime(DailyLogEntry entry, long endTime) throws SQLException {
        entry.setEndTime(endTime);
        DatabaseProvider.getInstance().getDailyLogEntryDao().update(entry);
    }

    /**
     * Compares the log's day with the day before today in the user's time zone.
     */
    private boolean isYesterday(DailyLog dailyLog) {
        Calendar calendar = getCalendar();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        String yesterday = DateFormatter.getFormattedDate(calendar);
        return dailyLog.getDay().equals(yesterday);
    }

    /**
     * Only reads; returns null when today's non-pending log does not exist yet, so callers that
     * need one run initDay first.
     */
    public DailyLog getDailyLogForToday() throws SQLException {
        String today = DateFormatter.getFormattedDate(getCalendar());
        return DatabaseProvider.getInstance().getDailyLogDao().queryBuilder()
                .where().ne("pending", true).and().eq("day", today).and().eq("idDriver",
                        getInstance().getCurrentUserId()).queryForFirst();
    }

    /**
     * Looks for the newest value recording this malfunction code or its clearing. Data diagnostic
     * codes search today only; other codes search from the fourteen-day window date. Days come
     * newest first and each day's values are reversed, so the first match is taken as the latest.
     * Pending logs are not excluded in this query.
     */
    public DailyLogValue getLastDailyLogValueWithMalfunctionCode(EldMalfunctionCode result) throws
            SQLException {

        String after = result.isDataDiagnostic() ?
                DateFormatter.getFormattedDate(getInstance().getCalendar()) :
                DateFormatter.getFourteenDaysWindowDateString();

        List<DailyLog> logs = DatabaseProvider.getInstance()
                .getDailyLogDao()
                .queryBuilder()
                .orderBy("day", false)
                .where()
                .ge("day", after)
                .and()
                .eq("idDriver", getInstance().getCurrentUserId())
                .query();

        for (DailyLog log : logs) {
            if (log.getValues().size() == 0) {
                continue;
            }
            List<DailyLogValue> values = new ArrayList<>(log.getValues());
            Collections.reverse(values);
            for (DailyLogValue value : values) {
                if ((value.getType() == DailyLogValueType.ELD_MALFUNCTION_CODE ||
                        value.getType() == DailyLogValueType.ELD_MALFUNCTION_CLEARED_CODE) &&
                        value.getValue().equals(result.getCode())) {
                    return value;
                }
            }
        }
        return null;
    }

    private boolean entryIsJustCreated(DailyLogEntry entry) {
        return getMinutes(getCalendar()) - entry.getStartTime() <= 1;
    }

    public Map<ViolationType, AlertSeverity> getAlertsForMalfunctions() {
        return alertsForMalfunctions;
    }

    /**
     * Replaces any earlier severity for the type with SOLID_RED.
     */
    public void addMalfunctionViolation(ViolationType type) {
        ConnectionLog.d("CONNECTION", "Malfunction identified : " + type.name());
        this.alertsForMalfunctions.put(type, AlertSeverity.SOLID_RED);
    }

    public void addDataDiagnosticEvent(ViolationType type, AlertSeverity severity) {
        ConnectionLog.d("CONNECTION", "Data Diagnostic Event identified : " + type.name());
        this.mDiagnosticEvents.put(type, severity);
    }

    public void clearMalfuctionAndDataDiagnosticEvents() {
        this.alertsForMalfunctions.clear();
        this.mDiagnosticEvents.clear();
    }

    /**
     * When this exact type-and-severity pair was tracked before, it is marked to be shown again.
     * The map keeps the first severity stored for a type; a later call with another severity does
     * not replace it.
     */
    public void addGeneralAlert(ViolationType type, AlertSeverity severity) {
        Map<ViolationType, AlertSeverity> alertsMap = new HashMap<>();
        alertsMap.put(type, severity);

        if (sAlertsTracker.keySet().contains(alertsMap)) {
            sAlertsTracker.put(alertsMap, AlertToastState.NEEDS_TO_BE_SHOWN);
        }
        if (!mGeneralAlerts.keySet().contains(type)) {
            mGeneralAlerts.put(type, severity);
        }
    }

    public void removeGeneralAlert(ViolationType type) {
        if (mGeneralAlerts.containsKey(type)) {
            mGeneralAlerts.remove(type);
        }
    }

    /**
     * Returns whether the event was present, so callers can tell whether anything changed.
     */
    public boolean removeDataDiagnosticEvent(ViolationType type) {
        if (mDiagnosticEvents.containsKey(type)) {
            mDiagnosticEvents.remove(type);
            return true;
        }
        return false;
    }

    public Map<ViolationType, AlertSeverity> getDataDiagnosticEvents() {
        return this.mDiagnosticEvents;
    }

    /**
     * Builds the full rules snapshot. allData is the cycle's log records, notDriving merges
     * non-driving stretches for the cycle counters, and regular merges neighbouring records of the
     * same state. The counters then give lengths, time left and cycle hours, after which alerts
     * and violations are layered on. Alert maps from malfunctions and general alerts overwrite
     * rule alerts of the same type.
     */
    public RulesFullResult getAllInfo() throws SQLException {

        List<LogRecord> allData = mDataGetter.getData(mCycleType);
        List<LogRecord> notDriving = mDataGetter.mergeNotDriving(allData);
        List<LogRecord> regular = mDataGetter.mergeSame(allData);

        // CP is postponed for 10 hours

        LogRecord firstRecord = new LogRecord(DriverState.OffDuty, 10 * 60, "", false, false, 0.0);
        // regular is changed in place, so the Canada checks below also receive it with this
        // leading record.
        regular.add(0, firstRecord);
        List<LogRecord> mainData;
        // US 60/7 and 70/8 cycles for property vehicles get their records from calculateCP; every
        // other combination cuts regular at the index getCP returns.
        if (mCycleType != null && (mCycleType == CycleRule.USA_60_7 || mCycleType == CycleRule
                .USA_70_8) && mVehicleType != null && mVehicleType == VehicleType.Property) {
            mainData = mCalculationPointCounter.calculateCP(regular);
        } else {
            int cp = mCalculationPointCounter.getCP(regular);
            mainData = mDataGetter.cutFromCP(regular, cp);
        }

        int driveLength = mMainRulesCounter.getLengthOfState(DriverState.Driving, mainData);
        int dutyLength = mMainRulesCounter.getLengthOfState(DriverState.OnDuty, mainData);
        int offLength = mMainRulesCounter.getLengthOfState(DriverState.OffDuty, mainData);
        int restLength = mMainRulesCounter.getLengthOfState(DriverState.SleepingBerth, mainData);
        int unrestLength = mMainRulesCounter.getUnrestLength();
        int drivingLeft = mMainRulesCounter.getDrivingLeft(mainData);
        int dutyLeft = mMainRulesCounter.getOnDutyLeft(mainData);
        int offDutyLeft = mMainRulesCounter.getOffDutyLeft(mainData);
        int sbLeft = mMainRulesCounter.getSBLeft(mainData);
        int timeToNextRest = mMainRulesCounter.getTimeToNextRest(mainData);
        //countCycleRules
        LinkedHashMap<String, Integer> cycleData = mCycleRulesCounter.countAllCycles(notDriving);
        int fullHours = mCycleRulesCounter.getFullCycle();
        int hoursLeftTomorrow = mCycleRulesCounter.countLeftForTomorrow(cycleData);
        int hoursLeftToday = mCycleRulesCounter.countLeftForToday(cycleData);
        int restLeft = mMainRulesCounter.getRestLeft(mainData);
        // Length of the newest record in mainData, 0 when empty.
        int lastShiftLength = mainData.size() != 0 ? mainData.get(mainData.size() - 1).getLength()
                : 0;

        Map<ViolationType, AlertSeverity> alerts;
        EnumSet<ViolationType> violations;
        double distance = 0;
        // Local-radius cycles use only the on-duty limit plus local inspection checks, and report
        // the distance driven over the full cycle minutes.
        if (mCycleType.isLocalRadius()) {
            //get inspection violations first.
            Map<ViolationType, AlertSeverity> alertsForInspection =
                    countLocalInspectionsAlerts(mainData, dutyLeft > 0, dutyLeft > dutyLength);
            EnumSet<ViolationType> violationsForInspection =
                    countLocalInspectionsViolations(mainData, dutyLeft > 0);

            distance = countDistanceForLocal(fullHours);

            alerts = countAlertsForLocalRadius(dutyLeft, alertsForInspection);
            violations =
                    countViolationsForLocalRadius(mainData, violationsForInspection);
        } else {
            alerts = countAlerts(drivingLeft, dutyLeft, timeToNextRest, hoursLeftToday);
            violations = countViolations(mainData, hoursLeftToday);

            // A type that is already a violation is dropped from alerts, so each type shows up in
            // only one of the two.
            Iterator<ViolationType> iterator = violations.iterator();
            while (iterator.hasNext()) {
                alerts.remove(iterator.next());
            }

            // Rest-break limits do not apply to the Canada and Mexico cycles.
            if (mCycleType == CycleRule.CANADA_70_7_SOUTH || mCycleType == CycleRule
                    .CANADA_120_14_SOUTH || mCycleType == CycleRule.CANADA_70_7_NORTH
                    || mCycleType == CycleRule.CANADA_120_14_NORTH || mCycleType == CycleRule.MEXICO) {
                alerts.remove(ViolationType.LIMIT_REST);
                violations.remove(ViolationType.LIMIT_REST);
            }

            checkLogbookAlerts(violations);

            countInspectionsAlerts(mainData, Math.min(drivingLeft, dutyLeft), alerts, violations);
        }
        // Order matters: malfunction and general alerts overwrite rule alerts of the same type,
        // then countEldAlerts may add or remove the ELD types, and the beacon check runs last.
        alerts.putAll(alertsForMalfunctions);
        alerts.putAll(mGeneralAlerts);
        countEldAlerts(alerts);
        countIBeaconAlert(alerts);

        if (mCycleType == CycleRule.CANADA_70_7_SOUTH || mCycleType == CycleRule
                .CANADA_120_14_SOUTH) {
            // 600 is the off-duty criteria for the south cycles; the north cycles below use 480.
            countLogbookViolationsCanadaSouth(violations,
                    alerts,
                    600,
                    regular,
                    mainData,
                    allData);
        }

        if (mCycleType == CycleRule.CANADA_70_7_NORTH || mCycleType == CycleRule
                .CANADA_120_14_NORTH) {
            countLogbookViolationsCanadaNorth(violations,
                    alerts,
                    480,
                    regular,
                    mainData,
                    allData);
        }

        // The reminder check runs only when it is enabled and the newest record is Driving.
        if (isLoadCheckReminderEnabled(mainData)) {
            showCheckLoadReminderPopup(mainData);
        }
        return new RulesFullResult(
                getCurrentState(),
                driveLength,
                drivingLeft,
                dutyLength,
                dutyLeft,
                restLength,
                sbLeft,
                offLength,
                offDutyLeft,
                unrestLength,
                timeToNextRest,
                cycleData,
                fullHours,
                hoursLeftToday,
                hoursLeftTomorrow,
                alerts,
                violations,
                distance,
                mDiagnosticEvents,
                restLeft,
                lastShiftLength);
    }

    /**
     * Moves a shown alert or violation to RESET once its type is no longer live, so it can be
     * shown again when it comes back. Alerts are matched by type only, so a shown pair whose type
     * is still live at another severity stays shown.
     */
    public void resetAlertsTracker(Map<ViolationType, AlertSeverity> liveAlerts,
            EnumSet<ViolationType> liveViolations) {
        for (ViolationType type : ViolationType.values()) {
            for (Map<ViolationType, AlertSeverity> alert : sAlertsTracker.keySet()) {
                if (!liveAlerts.keySet().contains(type) && alert.containsKey(type)) {
                    if (sAlertsTracker.get(alert) == AlertToastState.WAS_SHOWN) {
                        sAlertsTracker.put(alert, AlertToastState.RESET);
                    }
                }
            }

            if (!liveViolations.contains(type)) {
                if (sViolationsTracker.containsKey(type)) {
                    if (sViolationsTracker.get(type) == AlertToastState.WAS_SHOWN) {
                        sViolationsTracker.put(type, AlertToastState.RESET);
                    }
                }
            }
        }
    }

    /**
     * Removes from the caller's collections every alert or violation already shown; an alert is
     * removed only when its live severity equals the shown one. E.g. LIMIT_DRIVE shown at ORANGE
     * and now live at FLASH_RED stays in liveAlerts.
     */
    public void filterAlertsAndViolations(Map<ViolationType, AlertSeverity> liveAlerts,
            Set<ViolationType> liveViolations) {
        for (Map<ViolationType, AlertSeverity> alert : sAlertsTracker.keySet()) {
            if (sAlertsTracker.get(alert) == AlertToastState.WAS_SHOWN) {
                Set<ViolationType> violations = alert.keySet();
                for (ViolationType violation : violations) {
                    if (liveAlerts.get(violation) == alert.get(violation)) {
                        liveAlerts.remove(violation);
                    }
                }
            }
        }
        for (ViolationType violation : sViolationsTracker.keySet()) {
            if (sViolationsTracker.get(violation) == AlertToastState.WAS_SHOWN) {
                liveViolations.remove(violation);
            }
        }
    }

    /**
     * Marks live alerts and violations that are new or RESET as needing a toast; those already
     * pending or shown keep their state.
     */
    public void trackAlertsAndViolations(Map<ViolationType, AlertSeverity> liveAlerts,
            Set<ViolationType> liveViolations) {
        for (ViolationType violation : liveAlerts.keySet()) {
            Map<ViolationType, AlertSeverity> alert = new HashMap<>();
            alert.put(violation, liveAlerts.get(violation));
            if (!sAlertsTracker.keySet().contains(alert)
                    || sAlertsTracker.get(alert) == AlertToastState.RESET) {
                sAlertsTracker.put(alert, AlertToastState.NEEDS_TO_BE_SHOWN);
            }
        }
        for (ViolationType violation : liveViolations) {
            if (!sViolationsTracker.containsKey(violation)
                    || sViolationsTracker.get(violation) == AlertToastState.RESET) {
                sViolationsTracker.put(violation, AlertToastState.NEEDS_TO_BE_SHOWN);
            }
        }
    }

    /**
     * Toast life cycle: a new or RESET item becomes NEEDS_TO_BE_SHOWN,
     * trackShownAlertsAndViolations turns that into WAS_SHOWN, and resetAlertsTracker turns
     * WAS_SHOWN into RESET once the item is no longer live.
     */
    enum AlertToastState {
        WAS_SHOWN,
        NEEDS_TO_BE_SHOWN,
        RESET
    }

    /**
     * Only items still waiting move to WAS_SHOWN; items in other states are left as they are.
     */
    public void trackShownAlertsAndViolations(Map<ViolationType, AlertSeverity> liveAlerts,
            Set<ViolationType> liveViolations) {
        for (ViolationType violation : liveAlerts.keySet()) {
            Map<ViolationType, AlertSeverity> alert = new HashMap<>();
            alert.put(violation, liveAlerts.get(violation));
            if (sAlertsTracker.get(alert) == AlertToastState.NEEDS_TO_BE_SHOWN) {
                sAlertsTracker.put(alert, AlertToastState.WAS_SHOWN);
            }
        }
        for (ViolationType violation : liveViolations) {
            if (sViolationsTracker.get(violation) == AlertToastState.NEEDS_TO_BE_SHOWN) {
                sViolationsTracker.put(violation, AlertToastState.WAS_SHOWN);
            }
        }
    }

    public void clearAlertTracker() {
        sAlertsTracker.clear();
        sViolationsTracker.clear();
    }

    /**
     * Raises IBEACON_VALIDATION_FAIL when today's newest entry is OnDuty or Driving and has lasted
     * at least 5 minutes, a beacon is required, the device supports BLE and the cabin beacon is
     * reported not OK. A missing log, missing entries or a failed query raise nothing.
     */
    private void countIBeaconAlert(Map<ViolationType, AlertSeverity> alerts) {
        boolean isWorkInProgress = false;

        try {
            DailyLog dailyLog = getDailyLogForToday();

            if (null == dailyLog) {
                final String logText = "countIBeaconAlert failed, empty daily log";
                Log.d(RulesHolder.class.getSimpleName(), logText);

                return;
            }

            List<DailyLogEntry> entries = new LinkedList<>(dailyLog.getEntries());

            if (entries.size() == 0) {
                final String logText = "countIBeaconAlert failed, empty daily log entries";
                Log.d(RulesHolder.class.getSimpleName(), logText);

                return;
            }

            Collections.sort(entries);

            DailyLogEntry logEntry = entries.get(entries.size() - 1);

            long spendedTime = logEntry.getEndTime() - logEntry.getStartTime();
            DriverState state = logEntry.getDriverState();

            boolean isActivityState = (state == DriverState.OnDuty ||
                    state == DriverState.Driving);
            isWorkInProgress = spendedTime >= 5 && isActivityState;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (isWorkInProgress && new PreferencesHelper(mContext).isBeaconRequired()
                && isBluetoothCompatibleAndroidDevice()
                && IBeaconMonitoringService.isDriverCabinBeaconNotOk()) {
            final String logText = "VIOLATION : BEACON";
            Log.d(RulesHolder.class.getSimpleName(), logText);

            alerts.put(ViolationType.IBEACON_VALIDATION_FAIL, AlertSeverity.SOLID_RED);
        } else {
            final String logText = "VIOLATION : BEACON : EVERYTHING IS OKAY";
            Log.d(RulesHolder.class.getSimpleName(), logText);
        }
    }

    /**
     * Converts the minute window ending now into epoch milliseconds for DistanceHelper; a query
     * failure gives 0.
     */
    private double countDistanceForLocal(int minutes) {
        Calendar calendar = getCalendar();
        long timeTo = calendar.getTimeInMillis();
        calendar.add(Calendar.MINUTE, -minutes);
        long timeFrom = calendar.getTimeInMillis();
        double distance = 0;

        try {
            distance = DistanceHelper.getDistance(timeFrom, timeTo);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return distance;
    }

    private EnumSet<ViolationType> countLocalInspectionsViolations(List<LogRecord> mainData,
            boolean isDutyLeft) throws SQLException {

        return EnumSet.noneOf(ViolationType.class);
    }

    /**
     * Counts signed inspections from the start of mainData up to now. While duty time is left,
     * fewer than one raises the before-driving alert and, when duty left exceeds duty used, fewer
     * than two raises the after-driving alert. Nothing is raised for flex users, without the DVIR
     * subscription, or unless the vehicle state is HAS_VEHICLE.
     */
    private Map<ViolationType, AlertSeverity> countLocalInspectionsAlerts(List<LogRecord> mainData,
            boolean isDutyLeft, boolean isDutyOverDriving) throws SQLException {

        Map<ViolationType, AlertSeverity> alerts = new HashMap<>(2);


        if (new PreferencesHelper(mContext).getIsFlexUser()) {
            return alerts;
        }

        if (!isDvirAvailableInSubscription()) {
            return alerts;
        }

        // Negated so the range starts that many minutes before now.
        int lengthOfAllRecords = -Counter.getFullSum(mainData);

        List<Inspection> inspectionsForToday =
                getInspectionInRange(lengthOfAllRecords, 0);
        int lastInspection = 0;
        for (Inspection inspection : inspectionsForToday) {
            if (inspection.isSigned()) {
                lastInspection++;
            }
        }
        if (isDutyLeft) {
            if (lastInspection < 1) {
                if (getVehicleState() == VehicleState.HAS_VEHICLE) {
                    alerts.put(ViolationType.DVIR_BEFORE_DRIVING,
                            AlertSeverity.SOLID_RED);
                }
            }
            if (isDutyOverDriving) {
                if (lastInspection < 2) {
                    if (getVehicleState() == VehicleState.HAS_VEHICLE) {
                        alerts.put(ViolationType.DVIR_AFTER_DRIVING,
                                AlertSeverity.SOLID_RED);
                    }
                }
            }
        }
        return alerts;
    }

    /**
     * Subscriptions are stored as enum ordinals, so this check depends on the declaration order of
     * SubscriptionStatus.
     */
    private boolean isDvirAvailableInSubscription() {
        List<Integer> subscriptions = RulesHolder.getInstance().getSubscriptions();
        return subscriptions.contains(SubscriptionStatus.DVIR_INSPECTIONS.ordinal());
    }

    /**
     * Before driving: a missing signed inspection becomes a violation once driving has happened
     * and an alert before that. After driving: when driving happened and no drive or duty time is
     * left, a signed inspection must exist in the trailing stretch the filter measures, or
     * DVIR_AFTER_DRIVING is raised. Flex users, the missing DVIR subscription and any vehicle
     * state but HAS_VEHICLE skip the checks.
     */
    private void countInspectionsAlerts(List<LogRecord> mainData, int min,
            Map<ViolationType, AlertSeverity> alerts, EnumSet<ViolationType> violations) throws
            SQLException {

        PreferencesHelper helper = new PreferencesHelper(mContext);
        if (helper.getIsFlexUser()) {
            return;
        }

        if (!isDvirAvailableInSubscription()) {
            return;
        }

        int lengthOfAllRecords = Counter.getFullSum(mainData);

        int lengthOfRecordsBeforeDrive = getLengthBeforeDrive(mainData);

        // The window covers the records before the first drive; e.g. 60 off, 30 on duty and 120
        // driving give a total of 210 and 90 before driving, so the range runs from 210 to 120
        // minutes ago.
        List<Inspection> inspectionsForToday =
                getDVIRInspectionInRange(-lengthOfAllRecords, -(lengthOfAllRecords
                        - lengthOfRecordsBeforeDrive));

        boolean beforeDrivingDone = false;
        for (Inspection inspection : inspectionsForToday) {
            if (inspection.isSigned()) {
                beforeDrivingDone = true;
            }
        }

        boolean afterDrivingDone = false;
        // True as soon as mainData holds any Driving record, since only then is the before-drive
        // length shorter than the total.
        boolean drivingInProgress = lengthOfRecordsBeforeDrive < lengthOfAllRecords;
        if (lengthOfAllRecords > 0) {
            if (drivingInProgress) {
                if (!beforeDrivingDone) {
                    if (getVehicleState() == VehicleState.HAS_VEHICLE) {
                        violations.add(ViolationType.DVIR_BEFORE_DRIVING);
                    }
                }
            } else {
                if (!beforeDrivingDone) {
                    if (getVehicleState() == VehicleState.HAS_VEHICLE) {
                        alerts.put(ViolationType.DVIR_BEFORE_DRIVING, AlertSeverity.SOLID_RED);
                    }
                }
            }
        }

        if (drivingInProgress && min <= 0) {
            // Looks back over the length Counter.getLatestSum gives for non-driving records,
            // ending now; e.g. 45 minutes of duty after driving gives a 45-minute window.
            List<Inspection> afterDriving = getInspectionInRange(-Counter
                            .getLatestSum(mainData, new Counter.Filter() {
                                @Override
                                public boolean isGood(LogRecord record) {
                                    return record.getDriverState() != DriverState.Driving;
                                }
                            }),
                    0);
            for (Inspection inspection : afterDriving) {
                if (inspection.isSigned()) {
                    afterDrivingDone = true;
                }
            }
            if (!afterDrivingDone) {
                if (getVehicleState() == VehicleState.HAS_VEHICLE) {
                    alerts.put(ViolationType.DVIR_AFTER_DRIVING, AlertSeverity.SOLID_RED);
                }
            }
        }
    }

    private void countLogbookAlerts(EnumSet<ViolationType> violations) throws SQLException {
        Calendar calendar = RulesHolder.getInstance().getCalendar();
        SimpleDateFormat iso8601Format = new SimpleDateFormat("yyyy-MM-dd", Locale
                .getDefault());
        String dayStr = iso8601Format.format(calendar.getTime());

        QueryBuilder<DailyLog, Long> dailyLogsDao = DatabaseProvider.getInstance()
                .getDailyLogDao().queryBuilder();
        Where<DailyLog, Long> where = dailyLogsDao.orderBy("day", false).where();
        String today = DateFormatter.getFormattedDate(getCalendar());
        List<DailyLog> incompleteLogs = RulesHolderHelper
                .getIncompleteDailyLogs(where, getCurrentUserId(), today);
        List<DailyLog> invalidatedLogs = RulesHolderHelper
                .getInvalidatedDailyLogs(dailyLogsDao, getCurrentUserId(), today);
        List<DailyLog> pendingLogs = RulesHolderHelper
                .getPendingDailyLogs(dailyLogsDao, getCurrentUserId(), today);
        for (DailyLog dailyLog : incompleteLogs) {
            if (dailyLog != null && dailyLog.getExternalId() == null && dayStr
                    .compareTo(dailyLog.getDay()) == 1) {
                violations.add(ViolationType.DAILY_LOG_NOT_SIGNED);
                return;
            }
        }
        for (DailyLog dailyLog : pendingLogs) {
            if (dailyLog != null && dailyLog.getExternalId() == null && dayStr
                    .compareTo(dailyLog.getDay()) == 1) {
                violations.add(ViolationType.DAILY_LOG_NOT_SIGNED);
                return;
            }
        }
        for (DailyLog dailyLog : invalidatedLogs) {
            if (dailyLog != null && dailyLog.getExternalId() == null && dayStr
                    .compareTo(dailyLog.getDay()) == 1) {
                violations.add(ViolationType.DAILY_LOG_NOT_SIGNED);
                return;
            }
        }
    }

    /**
     * Adds DAILY_LOG_NOT_SIGNED when more than one counted log is unsigned; e.g. 5 logs with 3
     * signed gives 4 > 3, while 4 signed gives 4 > 4, which is false.
     */
    private void checkLogbookAlerts(EnumSet<ViolationType> violations) throws SQLException {

        QueryBuilder<DailyLog, Long> dailyLogsDao = DatabaseProvider.getInstance().getDailyLogDao()
                .queryBuilder();
        String currentCalendar = DateFormatter.getFormattedDate(getCalendar());
        long totalLogsCount =
                RulesHolderHelper.getTotalLogsCount(dailyLogsDao, getCurrentUserId(),
                        currentCalendar);

        long totalSignedLogs =
                RulesHolderHelper.getSignedDailyLogsCount(dailyLogsDao, currentCalendar,
                        getCurrentUserId());

        Log.d("COUNT", "totalLogs: " + totalLogsCount + " totalSignedLogs: " + totalSignedLogs);

        if ((totalLogsCount - 1) > totalSignedLogs) {
            violations.add(ViolationType.DAILY_LOG_NOT_SIGNED);
        }
    }

    /**
     * Three Canada-south checks: the day cannot fit its remaining required off time, the last
     * working day before today had too little off time, or the elapsed-time limit is used up while
     * driving.
     */
    private void countLogbookViolationsCanadaSouth(
            EnumSet<ViolationType> violations,
            Map<ViolationType, AlertSeverity> alerts,
            int criteria,
            List<LogRecord> mergedData,
            List<LogRecord> mainData,
            List<LogRecord> allData
    ) throws SQLException {
        List<LogRecord> lastShift = getLastShiftLogRecord(mergedData);
        List<LogRecord> todayLog = getTodayLogRecord(allData);

        long offTimeLeft = CanadaSouthRules.getOffDutyTimeLeftForToday(
                todayLog,
                criteria
        );

        // E.g. at minute 1200 there are 240 minutes left in the day; 300 required minutes give 300
        // - 240 = 60 > 1, so OFF_DUTY_LIMIT_TODAY is added.
        if (offTimeLeft - (MAX_TIME - getMinutes(getCalendar()))
                > THRESHOLD_MIN_OFFDUTY_LIMIT) {
            violations.add(ViolationType.OFF_DUTY_LIMIT_TODAY);
        }

        if (lastShift != null && !lastShift.isEmpty()) {

            int totalDuration = 0;
            int continuousOffDuration = 0;

            for (LogRecord rec : lastShift) {
                if (rec.getDriverState() == DriverState.OffDuty
                        || rec.getDriverState() == DriverState.SleepingBerth
                        ) {

                    // A record that crosses days counts with its spanned minutes, other records
                    // with their full length.
                    totalDuration += rec.getSpannedMinutes() > 0 ? rec.getSpannedMinutes() : rec
                            .getLength();

                    // Records with no spanned minutes and longer than 30 minutes count toward the
                    // continuous off time, as do the spanned minutes of records longer than 480.
                    if (rec.getSpannedMinutes() == 0) {
                        if (rec.getLength() > 30) {
                            continuousOffDuration += rec.getLength();
                        }
                    }

                    if (rec.getLength() > 480) {
                        continuousOffDuration += rec.getSpannedMinutes();
                    }
                }
            }

            // Either less than 120 continuous minutes or a total below the criteria marks the last
            // shift day.
            if (continuousOffDuration < 120 || totalDuration
                    < criteria) {
                violations.add(ViolationType.OFF_DUTY_LIMIT_LAST_SHIFT_DAY);
            }
        }

        if (mainData != null && !mainData.isEmpty()) {
            int timeTillElapsedTimeLimit = CanadaSouthRules.getElapsedTimeLeft(mainData);

            if (timeTillElapsedTimeLimit == 0 && getCurrentState() == DriverState.Driving) {
                violations.add(ViolationType.LIMIT_ELAPSED_TIME);
            }
        }
    }

    private int getLengthBeforeOnDuty(List<LogRecord> mainData) {
        int res = 0;
        boolean hasOnDuty = false;
        for (LogRecord record : mainData) {
            if (record.getDriverState() == DriverState.OnDuty) {
                hasOnDuty = true;
            }
            if (!hasOnDuty) {
                res += record.getLength();
            }
        }
        return res;
    }

    /**
     * Adds the lengths of the records before the first Driving one; with no driving it returns the
     * sum of all records, e.g. off 60, on 30, drive 120 gives 90.
     */
    private int getLengthBeforeDrive(List<LogRecord> mainData) {
        int res = 0;
        boolean hasDrive = false;
        for (LogRecord record : mainData) {
            if (record.getDriverState() == DriverState.Driving) {
                hasDrive = true;
            }
            if (!hasDrive) {
                res += record.getLength();
            }
        }
        return res;
    }

    /**
     * Offsets are minutes from now and may be negative. Each end becomes a day string plus minute
     * of day, and the query keeps inspections after the start point and before the end point; the
     * day comparisons rely on day strings sorting in date order. E.g. at 00:30 an offset of -90
     * starts at 23:00 on the previous day.
     */
    private List<Inspection> getInspectionInRange(int fromMin, int toMin)
            throws SQLException {
        Calendar fromCalendar = getCalendar();
        fromCalendar.add(Calendar.MINUTE, fromMin);
        String fromDay = DateFormatter.getFormattedDate(fromCalendar);
        int fromTime = fromCalendar.get(Calendar.HOUR_OF_DAY) * MINUTES_IN_HOUR + fromCalendar.get(Calendar
                .MINUTE);

        Calendar toCalendar = getCalendar();
        toCalendar.add(Calendar.MINUTE, toMin);
        String toDay = DateFormatter.getFormattedDate(toCalendar);
        int toTime = toCalendar.get(Calendar.HOUR_OF_DAY) * MINUTES_IN_HOUR + toCalendar.get(Calendar.MINUTE);

        Where<Inspection, Long> where = DatabaseProvider.getInstance().getInspectionDao()
                .queryBuilder().where();
        return where.and(
                where.or(
                        where.and(
                                where.eq("day", fromDay),
                                where.ge("time", fromTime)
                        ),
                        where.gt("day", fromDay)
                ),
                where.or(
                        where.and(
                                where.eq("day", toDay),
                                where.le("time", toTime)
                        ),
                        where.lt("day", toDay)
                )
        ).query();
    }

    /**
     * Returns every inspection whose day equals the day of the start point, with no time-of-day
     * filter.
     */
    private List<Inspection> getDVIRInspectionInRange(int fromMin, int toMin)
            throws SQLException {
        Calendar fromCalendar = getCalendar();
        fromCalendar.add(Calendar.MINUTE, fromMin);
        String fromDay = DateFormatter.getFormattedDate(fromCalendar);
        int fromTime = fromCalendar.get(Calendar.HOUR_OF_DAY) * MINUTES_IN_HOUR + fromCalendar.get(Calendar
                .MINUTE);

        Calendar toCalendar = getCalendar();
        toCalendar.add(Calendar.MINUTE, toMin);
        String toDay = DateFormatter.getFormattedDate(toCalendar);
        int toTime = toCalendar.get(Calendar.HOUR_OF_DAY) * MINUTES_IN_HOUR + toCalendar.get(Calendar.MINUTE);

        Where<Inspection, Long> where = DatabaseProvider.getInstance().getInspectionDao()
                .queryBuilder().where();
        return where.eq("day", fromDay).query();
    }

    /**
     * Mexico gets no violations. LIMIT_DUTY and LIMIT_CYCLE apply while OnDuty or Driving;
     * LIMIT_DRIVE and LIMIT_REST need some driving in mainData and the driver to be Driving right
     * now.
     */
    private EnumSet<ViolationType> countViolations(List<LogRecord> mainData, int hoursLeftToday) {
        EnumSet<ViolationType> result = EnumSet.noneOf(ViolationType.class);
        if (mCycleType == CycleRule.MEXICO) {
            return result;
        }
        if (mainData != null && !mainData.isEmpty()) {
            int drivingLeft = mMainRulesCounter.getDrivingLeft(mainData);
            int onDutyLeft = mMainRulesCounter.getOnDutyLeft(mainData);
            int restLeft = mMainRulesCounter.getTimeToNextRest(mainData);

            DriverState state = getCurrentState();

            if (onDutyLeft <= 0 && (state == DriverState.Driving || state == DriverState
                    .OnDuty)) {
                result.add(ViolationType.LIMIT_DUTY);
            }
            if (hasDrive(mainData)) {
                // The drive limit also counts as reached when duty time runs out first.
                if (Math.min(drivingLeft, onDutyLeft) <= 0 && state == DriverState.Driving) {
                    result.add(ViolationType.LIMIT_DRIVE);
                }
                if (restLeft <= 0 && mMainRulesCounter.needRestCount()) {

                    if (mCycleType != CycleRule.CANADA_70_7_SOUTH
                            && mCycleType != CycleRule.CANADA_120_14_SOUTH
                            && mCycleType != CycleRule.CANADA_70_7_NORTH
                            && mCycleType != CycleRule.CANADA_120_14_NORTH
                            && state == DriverState.Driving) {
                        result.add(ViolationType.LIMIT_REST);
                    }
                }
            }
            if (hoursLeftToday <= 0 && (state == DriverState.Driving || state == DriverState
                    .OnDuty)) {
                result.add(ViolationType.LIMIT_CYCLE);
            }
        }
        return result;
    }

    /**
     * Local-radius cycles only add LIMIT_DUTY, and only while the state is OnDuty, into the set
     * passed in, which is also returned.
     */
    private EnumSet<ViolationType> countViolationsForLocalRadius(List<LogRecord> mainData,
            EnumSet<ViolationType> result
    ) {
        if (mainData != null && !mainData.isEmpty()) {
            int onDutyLeft = mMainRulesCounter.getOnDutyLeft(mainData);
            DriverState state = getCurrentState();

            if (onDutyLeft <= 0 && (state == DriverState.OnDuty)) {
                result.add(ViolationType.LIMIT_DUTY);
            }
        }
        return result;
    }

    /**
     * Turns minutes left into severities while OnDuty or Driving, with each later threshold
     * overwriting the earlier one: 60 or less gives ORANGE, 30 or less FLASH_RED, 2 or less
     * SOLID_RED. E.g. 45 gives ORANGE, 20 FLASH_RED, 1 SOLID_RED. Mexico gets an empty map.
     */
    private Map<ViolationType, AlertSeverity> countAlerts(
            int drivingLeft,
            int onDutyLeft,
            int restLeft,
            int hoursLeftToday
    ) {
        Map<ViolationType, AlertSeverity> alerts = new HashMap<>(4);
        Map<ViolationType, Integer> typeToTime = new HashMap<>(4);
        if (mCycleType == CycleRule.MEXICO) {
            return alerts;
        }
        typeToTime.put(ViolationType.LIMIT_DRIVE, drivingLeft);
        typeToTime.put(ViolationType.LIMIT_DUTY, onDutyLeft);

        DriverState state = getCurrentState();

        if (mMainRulesCounter.needRestCount()) {
            if (mCycleType != CycleRule.CANADA_70_7_SOUTH
                    && mCycleType != CycleRule.CANADA_120_14_SOUTH
                    && mCycleType != CycleRule.CANADA_70_7_NORTH
                    && mCycleType != CycleRule.CANADA_120_14_NORTH
                    && state == DriverState.Driving) {
                typeToTime.put(ViolationType.LIMIT_REST, restLeft);
            }
        }
        typeToTime.put(ViolationType.LIMIT_CYCLE, hoursLeftToday);

        if (state == DriverState.Driving || state == DriverState.OnDuty) {
            for (Map.Entry<ViolationType, Integer> entryType : typeToTime.entrySet()) {
                // Rest left of 3 to 5 minutes raises LIMIT_REST_5MIN instead, and LIMIT_REST
                // itself is skipped for that round; e.g. 4 raises only LIMIT_REST_5MIN.
                if (entryType.getKey() == ViolationType.LIMIT_REST && entryType.getValue() <= 5 &&
                        (entryType.getValue() > 2)) {
                    alerts.put(ViolationType.LIMIT_REST_5MIN, AlertSeverity.FLASH_RED);
                    continue;
                }
                if (entryType.getValue() <= 60) {
                    alerts.put(entryType.getKey(), AlertSeverity.ORANGE);
                }
                if (entryType.getValue() <= 30) {
                    alerts.put(entryType.getKey(), AlertSeverity.FLASH_RED);
                }
                if (entryType.getValue() <= 2) {
                    alerts.put(entryType.getKey(), AlertSeverity.SOLID_RED);
                }
            }
        }
        return alerts;
    }

    /**
     * Adds the on-duty severity into the map passed in, and only while the state is OnDuty, using
     * the same thresholds as countAlerts.
     */
    private Map<ViolationType, AlertSeverity> countAlertsForLocalRadius(
            int dutyLeft,
            Map<ViolationType, AlertSeverity> alerts
    ) {
        Map<ViolationType, Integer> typeToTime = new HashMap<>(4);

        typeToTime.put(ViolationType.LIMIT_DUTY, dutyLeft);

        DriverState state = getCurrentState();


        if (state == DriverState.OnDuty) {
            for (Map.Entry<ViolationType, Integer> entryType : typeToTime.entrySet()) {
                if (entryType.getValue() <= 60) {
                    alerts.put(entryType.getKey(), AlertSeverity.ORANGE);
                }
                if (entryType.getValue() <= 30) {
                    alerts.put(entryType.getKey(), AlertSeverity.FLASH_RED);
                }
                if (entryType.getValue() <= 2) {
                    alerts.put(entryType.getKey(), AlertSeverity.SOLID_RED);
                }
            }
        }
        return alerts;
    }

    private LogRecord removeAfterLastDrive(List<LogRecord> mainData) {
        int i = 0;
        int pos = -1;
        for (LogRecord record : mainData) {
            if (record.getDriverState() == DriverState.Driving) {
                pos = i;
            }
            i++;
        }

        LogRecord record = mainData.get(pos);
        int size = mainData.size();
        for (int j = 0; j < (size - pos); j++) {
            mainData.remove(pos);
        }

        return record;
    }

    private boolean hasDrive(List<LogRecord> mainData) {
        for (LogRecord record : mainData) {
            if (record.getDriverState() == DriverState.Driving) {
                return true;
            }
        }

        return false;
    }

    public EnumSet<ExceptionTypes> getExceptionTypes() {
        return mExceptionTypes;
    }

    public void setExceptionTypes(EnumSet<ExceptionTypes> mExceptionTypes) {
        this.mExceptionTypes = mExceptionTypes;
        createLogicClasses();
    }

    /**
     * The getter returns the live set, so the removal changes it directly; setExceptionTypes then
     * rebuilds the counters.
     */
    public void removeException(ExceptionTypes type) {
        EnumSet<ExceptionTypes> types = getExceptionTypes();
        types.remove(type);
        setExceptionTypes(types);
    }

    /**
     * UTC calendar, independent of the user's time zone.
     */
    public Calendar getPositionCalendar() {
        return Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));
    }

    public CycleRule getCycleType() {
        return mCycleType;
    }

    /**
     * A null cycle is ignored. The cycle is stored on today's log, and any exception, including a
     * missing log, ends the method after the counters have been rebuilt.
     */
    public void setCycleType(CycleRule cycleType) {
        if (cycleType == null) {
            return;
        }
        mCycleType = cycleType;
        createLogicClasses();
        try {
            DailyLog log = getDailyLogForToday();
            log.setCycleRule(mCycleType);
            DatabaseProvider.getInstance().getDailyLogDao().update(log);
            //reset personal conveyance and yard moves and switch to off duty
            if (cycleType.isLocalRadius() && getCurrentState() != DriverState.OnDuty) {
                setPC(false);
                setYM(false);
                setCurrentState(DriverState.OffDuty);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cache refill for getPC: initDay runs first so today's log exists, then the flag comes from
     * the last sorted entry. setPC stamps the time, so the closing getPC returns the cached value
     * instead of reading again.
     */
    private boolean isPersonalUse() {
        initDay();
        DailyLog dailyLog = null;
        try {
            dailyLog = getDailyLogForToday();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (dailyLog == null) {
            return false;
        }

        LinkedList<DailyLogEntry> entries = new LinkedList<>(dailyLog.getEntries());
        Collections.sort(entries);

        boolean isPersonalUse = !entries.isEmpty() && entries.getLast().getPersonalUse();
        setPC(isPersonalUse);
        return getPC();
    }

    private boolean isYardMoves() {
        initDay();
        DailyLog dailyLog = null;
        try {
            dailyLog = getDailyLogForToday();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (dailyLog == null) {
            return false;
        }

        LinkedList<DailyLogEntry> entries = new LinkedList<>(dailyLog.getEntries());
        Collections.sort(entries);

        boolean isYardMoves = !entries.isEmpty() && entries.getLast().getYardMoves();
        setYM(isYardMoves);
        return getYM();
    }

    /**
     * Logs only when membership really changes, since HashSet.add and remove report that.
     */
    public void setFailure(ParamType type, boolean failure) {
        if (failure) {
            if (mFailedParams.add(type)) {
                ConnectionLog.d("ALERT", "adding Failed param " + type.toString());
            }
        } else {
            if (mFailedParams.remove(type)) {
                ConnectionLog.d("ALERT", "removing Failed param " + type.toString());
            }
        }
    }

    /**
     * Applies only when ELD or AOBRD use is on. No paired device gives ELD_NOT_PAIRED. A paired
     * device with failed parameters gives ELD_NOT_CONNECTED, ORANGE while the last status is
     * CONNECTED and SOLID_RED otherwise. A paired device drops any ELD_NOT_PAIRED and, with no
     * failures, any ELD_NOT_CONNECTED already in the map.
     */
    private void countEldAlerts(Map<ViolationType, AlertSeverity> alerts) {
        PreferencesHelper helper = new PreferencesHelper(mContext);
        if (helper.getUseEld() || helper.getIsAOBRD()) {
            String deviceAddress = EldService.getDeviceAddress(mContext);
            if (deviceAddress == null) {
                alerts.put(ViolationType.ELD_NOT_PAIRED, AlertSeverity.SOLID_RED);
            } else {
                if (mFailedParams.size() > 0) {
                    ConnectionLog.d("ALERT", "checking for failed param");
                    ConnectionLog.d("ALERT", "size " + mFailedParams.size());
                    for (ParamType type : mFailedParams) {
                        ConnectionLog.d("ALERT", "param " + type.toString());
                    }

                    if (EldService.getLastStatus(mContext) == EldStatus.CONNECTED) {
                        alerts.put(ViolationType.ELD_NOT_CONNECTED, AlertSeverity.ORANGE);
                    } else {
                        alerts.put(ViolationType.ELD_NOT_CONNECTED, AlertSeverity.SOLID_RED);
                    }
                } else if (alerts.containsKey(ViolationType.ELD_NOT_CONNECTED)) {
                    alerts.remove(ViolationType.ELD_NOT_CONNECTED);
                }

                if (alerts.containsKey(ViolationType.ELD_NOT_PAIRED)) {
                    alerts.remove(ViolationType.ELD_NOT_PAIRED);
                }
            }
        }
    }

    /**
     * Sets personal use, oil-field waiting and AG exemption as given and clears the other flags,
     * logs the condition change, and appends an entry only when personal use differs from the
     * current entry. A change to oil-field waiting alone writes a value but no entry.
     */
    public void addNewPCOrOWDailyLogEntry(boolean isPC, boolean isOW, boolean forAge, String location,
            String note, Context context, boolean isManual) {
        setPC(isPC);
        setOW(isOW);
        setAGExemption(forAge);
        setYM(false);
        setADC(false);
        setIsNonDotTrip(false);
        initDay();
        DailyLog dailyLog = null;
        try {
            dailyLog = getDailyLogForToday();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (dailyLog == null) {
            return;
        }

        LinkedList<DailyLogEntry> entries = new LinkedList<>(dailyLog.getEntries());
        Collections.sort(entries);

        DailyLogEntry lastEntry = entries.getLast();

        ConditionsChange state = detectConditionChange(dailyLog, lastEntry,
                isPC,
                false,
                isOW,
                false,
                false,
                forAge,
                context, isManual);

        indicateConditionChangeDailyLogValue(state, dailyLog, context, isManual);

        if (lastEntry.getPersonalUse() != isPC) {
            DailyLogEntry newEntry = new DailyLogEntry(dailyLog);
            newEntry.setDriverStatus(this.getCurrentState());
            newEntry.setMetadata(RulesHolder.class.getSimpleName(),
                    "addNewPCOrOWDailyLogEntry", 2512);
            long lastEntryEndTime = lastEntry.getEndTime();
            // The new entry starts and ends where the last one ends, so it takes up no time until
            // its end is extended.
            newEntry.setStartTime(lastEntryEndTime);
            newEntry.setEndTime(lastEntryEndTime);
            newEntry.setLocation(location);
            newEntry.setNote(note);
            newEntry.setPersonalUse(isPC);
            newEntry.setOilFieldWaiting(isOW);
            newEntry.setAGExemption(forAge);
            newEntry.setmVehicleId(this.getCurrentVehicleId());
            EldData lastData = EldService.getLastData(context);
            newEntry.setEngineHours(lastData.getEngineHours());
            newEntry.setOdometer(lastData.getOdometer());
            if (new PreferencesHelper(mContext).getIsAOBRD()) {
                newEntry.setmIsAOBRDEdit(true);
            }
            if (isManual) {
                newEntry.setLocationEntryType(LocationEntryType.MANUALLY.toString());
            }
            try {
                DatabaseProvider.getInstance().getDailyLogEntryDao().createIfNotExists
                        (newEntry);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes a CONDITIONS_CHANGE value carrying the change's enum name and the current minute,
     * after setting the in-memory flags so that only the named condition stays on.
     * STATE_NOT_CHANGED writes nothing. A missing log is looked up again and then created through
     * initDay.
     */
    public void indicateConditionChangeDailyLogValue(ConditionsChange s,
            DailyLog dailyLog,
            Context context,
            boolean isManual) {
        try {
            Log.d(RulesHolder.class.getSimpleName(), "NEW CONDITION STATE: " + s.name());

            if (s == ConditionsChange.STATE_NOT_CHANGED) {
                return;
            }

            if (dailyLog == null) {
                Log.d(RulesHolder.class.getSimpleName(),
                        "NEW CONDITION STATE, dailyLog == null");

                dailyLog = getDailyLogForToday();
            }

            if (dailyLog == null) {
                Log.d(RulesHolder.class.getSimpleName(),
                        "NEW CONDITION STATE, dailyLog == null 2");

                RulesHolder.getInstance().initDay();
                dailyLog = RulesHolder.getInstance().getDailyLogForToday();
            }

            switch (s) {
                case INDICATION_CLEARED:
                    RulesHolder.getInstance().setYM(false);
                    RulesHolder.getInstance().setPC(false);
                    RulesHolder.getInstance().setOW(false);
                    RulesHolder.getInstance().setIsNonDotTrip(false);
                    RulesHolder.getInstance().setADC(false);
                    RulesHolder.getInstance().setAGExemption(false);
                    break;
                case PERSONAL_USE:
                    RulesHolder.getInstance().setYM(false);
                    RulesHolder.getInstance().setPC(true);
                    RulesHolder.getInstance().setOW(false);
                    RulesHolder.getInstance().setIsNonDotTrip(false);
                    RulesHolder.getInstance().setADC(false);
                    RulesHolder.getInstance().setAGExemption(false);
                    break;
                case YARD_MOVES:
                    RulesHolder.getInstance().setYM(true);
                    RulesHolder.getInstance().setPC(false);
                    RulesHolder.getInstance().setOW(false);
                    RulesHolder.getInstance().setIsNonDotTrip(false);
                    RulesHolder.getInstance().setADC(false);
                    RulesHolder.getInstance().setAGExemption(false);
                    break;
                case OIL_FIELD_WAITING:
                    RulesHolder.getInstance().setYM(false);
                    RulesHolder.getInstance().setPC(false);
                    RulesHolder.getInstance().setIsNonDotTrip(false);
                    RulesHolder.getInstance().setOW(true);
                    RulesHolder.getInstance().setADC(false);
                    RulesHolder.getInstance().setAGExemption(false);
                    break;
                case ADVERSE_DRIVING_CONDITION:
                    RulesHolder.getInstance().setYM(false);
                    RulesHolder.getInstance().setPC(false);
                    RulesHolder.getInstance().setOW(false);
                    RulesHolder.getInstance().setIsNonDotTrip(false);
                    RulesHolder.getInstance().setADC(true);
                    RulesHolder.getInstance().setAGExemption(false);
                    break;
                case NON_DOT_TRIP:
                    RulesHolder.getInstance().setYM(false);
                    RulesHolder.getInstance().setPC(false);
                    RulesHolder.getInstance().setOW(false);
                    RulesHolder.getInstance().setADC(false);
                    RulesHolder.getInstance().setIsNonDotTrip(true);
                    RulesHolder.getInstance().setAGExemption(false);
                    break;
                case AG_EXEMPTION:
                    RulesHolder.getInstance().setYM(false);
                    RulesHolder.getInstance().setPC(false);
                    RulesHolder.getInstance().setOW(false);
                    RulesHolder.getInstance().setADC(false);
                    RulesHolder.getInstance().setIsNonDotTrip(false);
                    RulesHolder.getInstance().setAGExemption(true);
                    break;
                default:
                    break;
            }

            DailyLogValue conditionState = new DailyLogValue(dailyLog);
            conditionState.setType(DailyLogValueType.CONDITIONS_CHANGE);
            conditionState.setValue(s.name());
            conditionState.setValueTime(getMinutes(RulesHolder.getInstance().getCalendar()));
            if (isManual) {
                conditionState.setLocationEntryType(LocationEntryType.MANUALLY.toString());
            }
            EldMetaInfoSetter.setMetaInfo(context, conditionState);

            DatabaseProvider.getInstance().getDailyLogValueDao().create(conditionState);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Day string for today plus dayDiff days in the user's time zone; e.g. -7 gives the date one
     * week ago.
     */
    public String getDayLimiter(int dayDiff) {
        Calendar calendar = RulesHolder.getInstance().getCalendar();
        calendar.add(Calendar.DAY_OF_MONTH, dayDiff);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return DateFormatter.getFormattedDate(calendar);
    }

    /**
     * Adds an intermediate log value while driving with drive time left on each full hour of the
     * last event, or on each hour of personal use. AOBRD users are skipped.
     */
    public void trackHourlyChangedVehicleData(DriverState state, int drivingLeft, Context context,
            int lastEventDuration) {
        if (new PreferencesHelper(context).getIsAOBRD()) {
            return;
        }
        boolean isPersonalUse = getPC();
        Log.d(RulesHolder.class.getSimpleName(),
                "canProcessIntermediateLog  -  lastEventDuration : " + lastEventDuration);
        if (canProcessIntermediateLog(state, drivingLeft, isPersonalUse, lastEventDuration)) {
            int min = lastEventDuration % 60;

            Log.d(RulesHolder.class.getSimpleName(),
                    "INTERMEDIATE_LOGS trackHourlyChangedVehicleData RIGHT NOW: "
                            + state.name() + " " + lastEventDuration + " %  60 = " + min +
                            " isPC: " + isPersonalUse);
            processIntermediateLog(state, isPersonalUse, drivingLeft, context);
        } else {
            Log.d(RulesHolder.class.getSimpleName(),
                    "INTERMEDIATE_LOGS Wrong state for intermediate log (isPersonalUse = " +
                            isPersonalUse + "): " + state.name());
        }
    }

    private boolean canProcessIntermediateLog(DriverState state, int drivingLeft,
            boolean isPersonalUse, int lastEventDuration) {
        // && binds tighter than ||, so this is either Driving with drive time left and a positive
        // event length that is a multiple of 60, or personal use with the hour check passing; e.g.
        // 120 passes and 90 does not.
        return state == DriverState.Driving && drivingLeft > 0
                && lastEventDuration > 0 && lastEventDuration % 60 == 0
                || isPersonalUse && checkPCLengthHourSpent();
    }

    /**
     * Personal-use minutes from today's and yesterday's logs are summed; the check passes when the
     * sum modulo 60 is 0 or 1, e.g. 61 passes and 59 does not. The -1 returned when there is no
     * personal use gives -1 % 60 = -1, which fails.
     */
    private boolean checkPCLengthHourSpent() {
        Calendar calendar = getCalendar();
        calendar.add(Calendar.DAY_OF_YEAR, -1);
        String yesterday = DateFormatter.getFormattedDate(calendar);
        String todayDate = DateFormatter.getFormattedDate(getCalendar());

        DailyLog todayLog = null;
        DailyLog yesterdayLog = null;

        try {
            List<DailyLog> result = new LinkedList<>(DatabaseProvider.getInstance()
                    .getDailyLogDao()
                    .queryBuilder()
                    .where()
                    .ne("pending", true).and()
                    .ge("day", yesterday).and()
                    .eq("idDriver", RulesHolder.getInstance().getCurrentUserId()).query());

            if (result.isEmpty()) {
                Log.d(RulesHolder.class.getSimpleName(), "INTERMEDIATE_LOGS: empty logs");
                return false;
            }

            Iterator<DailyLog> iterator = result.iterator();

            while (iterator.hasNext()) {
                DailyLog dailyLog = iterator.next();

                // Any log that is not today's is taken as yesterday's; the query returns days from
                // yesterday onward.
                if (dailyLog.getDay().equalsIgnoreCase(todayDate)) {
                    todayLog = dailyLog;
                } else {
                    yesterdayLog = dailyLog;
                }
            }

            int pcLength = calculatePersonalUseLength(todayLog, yesterdayLog);

            int len = pcLength % 60;

            return len == 0 || len == 1;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Adds the personal-use length of each log's last entry, returning -1 instead of 0 so that no
     * personal use never looks like a full hour.
     */
    private int calculatePersonalUseLength(DailyLog todayLog, DailyLog yesterdayLog) {

        if (todayLog == null && yesterdayLog == null) {
            Log.d(RulesHolder.class.getSimpleName(),
                    "INTERMEDIATE_LOGS: todayLog == null && yesterdayLog == null");

            return -1;
        }

        if (todayLog == null) {

            int pcLength = calculatePCLengthFromDailyLog(yesterdayLog);

            Log.d(RulesHolder.class.getSimpleName(),
                    "INTERMEDIATE_LOGS: yesterday length: " + pcLength);

            if (pcLength == 0) {
                return -1;
            }

            return pcLength;
        }

        int yesterdayPersonalUseLength = yesterdayLog == null ? 0
                : calculatePCLengthFromDailyLog(yesterdayLog);
        int todayPersonalUseLength = calculatePCLengthFromDailyLog(todayLog);

        int resultlength = todayPersonalUseLength + yesterdayPersonalUseLength;

        Log.d(RulesHolder.class.getSimpleName(),
                "INTERMEDIATE_LOGS: pc summ length: " + resultlength);

        if (resultlength == 0) {
            return -1;
        }
        return resultlength;
    }

    /**
     * Only the last sorted entry counts, and only when it is personal use; e.g. an entry from 600
     * to 690 gives 90.
     */
    private int calculatePCLengthFromDailyLog(DailyLog dailyLog) {
        LinkedList<DailyLogEntry> entries = new LinkedList<>(dailyLog.getEntries());
        Collections.sort(entries);

        DailyLogEntry todayEntry = entries.getLast();

        if (!todayEntry.getPersonalUse()) {
            return 0;
        }

        return (int) (todayEntry.getEndTime() - todayEntry.getStartTime());
    }

    /**
     * Takes the location from the cache when it is under five minutes old. Otherwise it asks for
     * the last known position, which arrives in a callback, so the value may be created later. A
     * null or invalid position falls back to the last entry's own location.
     */
    private void processIntermediateLog(DriverState state, boolean isPersonalUse,
            int drivingLeft, Context context) {
        Log.d(RulesHolder.class.getSimpleName(),
                "STATE: " + state.name() + " isPersonalUse: " + isPersonalUse);

        Log.d(RulesHolder.class.getSimpleName(),
                "Creating daily log value trackHourlyChangedVehicleData Driving left " + "(): "
                        + drivingLeft);
        try {
            DailyLog dailyLog = getInstance().getDailyLogForToday();

            if (dailyLog == null) {
                RulesHolder.getInstance().initDay();
                dailyLog = getInstance().getDailyLogForToday();
            }

            LinkedList<DailyLogEntry> entries = new LinkedList<>(dailyLog.getEntries());
            Collections.sort(entries);

            final DailyLogEntry lastEntry = entries.getLast();

            if (getInstance().getLastLocation() != null && !"".equals(getInstance()
                    .getLastLocation())) {
                createIntermediateDailyLogValue(lastEntry, context, state, getInstance()
                        .getLastLocation());
            } else {
                PositionTrackerHelper.getLastKnownLocation(mContext, new LocationCallBack() {
                    @Override
                    public void onLastLocation(Location last) {
                        if (last == null || !CoordinateValidator.isValid(last.getLatitude(),
                                last
                                        .getLongitude())) {
                            try {
                                createIntermediateDailyLogValue(lastEntry, context, state, lastEntry
                                        .getLocation());
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }

                            return;
                        }

                        if (mGeocoder == null) {
                            mGeocoder = new Geocoder(mContext, Locale.US);
                        }

                        try {
                            createIntermediateDailyLogValue(
                                    lastEntry,
                                    context,
                                    state,
                                    PositionTrackerHelper.getLocationFromCoordinates(
                                            mGeocoder,
                                            last
                                    )
                            );
                        } catch (SQLException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the value at the current minute with the personal-use and oil-field-waiting flags of
     * the current entry, plus intermediate ELD meta info for the given state.
     */
    private void createIntermediateDailyLogValue(final DailyLogEntry lastEntry,
            Context context, DriverState state, final String locationFromCoordinates) throws
            SQLException {
        DailyLogValue intermediateDailyLogLog = new DailyLogValue(lastEntry.getDailyLog());
        intermediateDailyLogLog.setType(DailyLogValueType.INTERMEDIATE_LOG_DATA);
        intermediateDailyLogLog.setValue(null);
        intermediateDailyLogLog.setLocation(locationFromCoordinates);
        intermediateDailyLogLog.setPersonalUse(lastEntry.getPersonalUse());
        intermediateDailyLogLog.setOilFieldWaiting(lastEntry.getOilFieldWaiting());
        intermediateDailyLogLog.setValueTime(
                getMinutes(RulesHolder.getInstance().getCalendar())
        );
        EldMetaInfoSetter.setIntermediateMetaInfo(
                context,
                intermediateDailyLogLog,
                state
        );

        Log.d(RulesHolder.class.getSimpleName(), "INTERMEDIATE_LOGS: create DailyLogValue! ");

        DatabaseProvider.getInstance().getDailyLogValueDao().create(intermediateDailyLogLog);
    }

    /**
     * The stamp is set before isYardMoves runs, so any getYM call made during its initDay returns
     * the cached field instead of reading again.
     */
    public Boolean getYM() {
        long now = System.currentTimeMillis();

        if (mLastYmCheckTimeStamp < 0 ||
                now - mLastYmCheckTimeStamp > YM_PC_CACHE_LIFE_TIME_MS) {
            mLastYmCheckTimeStamp = now;

            return isYardMoves();
        }

        return mYM != null ? mYM : false;
    }

    /**
     * Also updates the stored yard-moves reset marker, so every yard-moves change passes through
     * setYardMovesResetState.
     */
    public void setYM(Boolean YM) {
        mYM = YM;
        mLastYmCheckTimeStamp = System.currentTimeMillis();

        setYardMovesResetState();
    }

    public Boolean getPC() {
        long now = System.currentTimeMillis();

        if (mLastPcCheckTimeStamp < 0 ||
                now - mLastPcCheckTimeStamp > YM_PC_CACHE_LIFE_TIME_MS) {
            mLastPcCheckTimeStamp = now;

            return isPersonalUse();
        }

        return mPC != null ? mPC : false;
    }

    public void setPC(Boolean pc) {
        mPC = pc;
        mLastPcCheckTimeStamp = System.currentTimeMillis();
    }

    public Boolean getOW() {
        long now = System.currentTimeMillis();

        if (mLastOWCheckTimeStamp < 0 ||
                now - mLastOWCheckTimeStamp > YM_PC_CACHE_LIFE_TIME_MS) {
            mLastOWCheckTimeStamp = now;

            return isOilWaiting();
        }

        return mOW != null ? mOW : false;
    }

    public void setOW(Boolean OW) {
        mOW = OW;
        mLastOWCheckTimeStamp = System.currentTimeMillis();
    }

    private boolean isOilWaiting() {
        initDay();
        DailyLog dailyLog = null;
        try {
            dailyLog = getDailyLogForToday();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (dailyLog == null) {
            return false;
        }

        LinkedList<DailyLogEntry> entries = new LinkedList<>(dailyLog.getEntries());
        Collections.sort(entries);

        boolean isOil = !entries.isEmpty() && entries.getLast().getOilFieldWaiting();
        setOW(isOil);
        return getOW();
    }

    /**
     * Returns the field as stored, without the null-to-false mapping used by the YM, PC, OW and
     * ADC getters.
     */
    public Boolean getIsNonDotTrip() {
        long now = System.currentTimeMillis();

        if (mLastNonDotTripCheck < 0 ||
                now - mLastNonDotTripCheck > YM_PC_CACHE_LIFE_TIME_MS) {
            mLastNonDotTripCheck = now;

            return isNonDotTrip();
        }

        return mNDT;
    }

    public void setIsNonDotTrip(Boolean isNonDotTripEnabled) {
        mNDT = isNonDotTripEnabled;
        mLastNonDotTripCheck = System.currentTimeMillis();
    }

    private boolean isNonDotTrip() {
        initDay();
        DailyLog dailyLog = null;

        try {
            dailyLog = getDailyLogForToday();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (dailyLog == null) {
            return false;
        }

        LinkedList<DailyLogEntry> entries = new LinkedList<>(dailyLog.getEntries());
        Collections.sort(entries);

        // A null value on the entry counts as false.
        boolean isNonDotTripEnabled = !entries.isEmpty() && entries.getLast()
                .getmNonDotTripEnabled() != null && entries.getLast().getmNonDotTripEnabled();
        setIsNonDotTrip(isNonDotTripEnabled);

        return getIsNonDotTrip();
    }

    private boolean isAG() {
        initDay();
        DailyLog dailyLog = null;

        try {
            dailyLog = getDailyLogForToday();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (dailyLog == null) {
            return false;
        }

        LinkedList<DailyLogEntry> entries = new LinkedList<>(dailyLog.getEntries());
        Collections.sort(entries);

        final boolean isAg = !entries.isEmpty() && entries.getLast().getAGExemption();
        setAGExemption(isAg);

        return getAGExemption();
    }

    /**
     * Same caching pattern as the other flags; like getIsNonDotTrip it returns the field without
     * mapping null.
     */
    public Boolean getAGExemption() {
        final long now = System.currentTimeMillis();
        final long diff = now - mLastAGECheckTimeStamp;

        if (mLastAGECheckTimeStamp < 0 || diff > YM_PC_CACHE_LIFE_TIME_MS) {
            mLastAGECheckTimeStamp = now;

            return isAG();
        }

        return mAGE;
    }

    public void setAGExemption(Boolean isAG) {
        mAGE = isAG;
        mLastAGECheckTimeStamp = System.currentTimeMillis();
    }

    /**
     * Saves today's ELD-format date in the field and in preferences; checkEldUsedToday compares
     * against the stored copy.
     */
    public String setDayEldConnected() {
        Calendar c = getCalendar();
        mLastDayEldConnected = DateFormatter.getFormattedDateForEldDate(c);
        PreferencesHelper preferencesHelper = new PreferencesHelper(mContext);
        preferencesHelper.setLastDayEldConnected(mLastDayEldConnected);
        return mLastDayEldConnected;
    }

    public boolean checkEldUsedToday(Context context) {
        Calendar c = getCalendar();
        PreferencesHelper preferencesHelper = new PreferencesHelper(context);
        String lastDayEld = preferencesHelper.getLastDayEldConnected();
        String todayString = DateFormatter.getFormattedDateForEldDate(c);
        return lastDayEld.equals(todayString);
    }

    /**
     * Upper-cases the whole string and then renames GMT to UTC; e.g. "gmt+02:00" gives
     * "UTC+02:00", and null gives an empty string.
     */
    private String gmtToUtc(String gmtDate) {
        String utc = "";
        if (gmtDate != null) {
            utc = gmtDate.toUpperCase().replaceAll(GMT_UPPER_CASE, UTC_UPPER_CASE);
        }
        return utc;
    }

    /**
     * Loads from preferences on first use; when nothing is stored a fresh empty list is returned,
     * not cached.
     */
    public List<Integer> getSubscriptions() {
        if (mSubscriptions == null) {
            mSubscriptions = helper.getSubscriptions();
        }
        return mSubscriptions == null ? new ArrayList<Integer>() : mSubscriptions;
    }

    public void setSubscriptions(List<Integer> Subscriptions) {
        this.mSubscriptions = Subscriptions;
    }

    public void setLastDay(String lastDay) {
        this.mLastDay = lastDay;
    }

    public void setLastDayEldConnected(String lastDayEldConnected) {
        this.mLastDayEldConnected = lastDayEldConnected;
    }

    /**
     * Collects the records of the most recent day before today that has Driving or OnDuty time,
     * plus the record just before that day's first one. When the result ends OffDuty with spanned
     * minutes, those minutes become length minus spanned, e.g. length 600 with spanned 200 gives
     * 400. The LogRecord is changed in place.
     */
    public List<LogRecord> getLastShiftLogRecord(List<LogRecord> list) {
        List<LogRecord> list2 = new LinkedList<>(list);
        Collections.reverse(list2);

        String lastShiftDay = getLastShiftDay(list2);

        List<LogRecord> resultListRecords = new LinkedList<>();

        int breakIndex = -1;

        if (lastShiftDay != null) {
            for (LogRecord record : list) {
                if (lastShiftDay.equals(record.getDay())) {
                    resultListRecords.add(record);
                    if (breakIndex == -1) {
                        breakIndex = list.indexOf(resultListRecords.get(0));
                    }
                }
            }
        }

        if (breakIndex != -1) {
            int previousIndex = breakIndex - 1;
            resultListRecords.add(0, list.get(previousIndex));
        }

        if (!resultListRecords.isEmpty() && (resultListRecords.get(resultListRecords.size() - 1))
                .getDriverState() == DriverState.OffDuty) {
            LogRecord lastOffduty = resultListRecords.get(resultListRecords.size() - 1);

            if (lastOffduty.getSpannedMinutes() > 0) {
                lastOffduty.setmSpannedMinutes(lastOffduty.getLength() - lastOffduty.getSpannedMinutes());

                resultListRecords.remove(resultListRecords.size() - 1);
                resultListRecords.add(lastOffduty);
            }
        }

        return resultListRecords;
    }

    /**
     * Scans newest first (the caller reverses the list) and returns the day of the first Driving
     * or OnDuty record not on today; null when there is none.
     */
    private String getLastShiftDay(List<LogRecord> list) {
        String todayDay = DateFormatter.getFormattedDate(getCalendar());

        for (LogRecord record : list) {
            if (record.getDriverState() == DriverState.Driving || record.getDriverState()
                    == DriverState.OnDuty) {
                if (!todayDay.equals(record.getDay())) {
                    return record.getDay();
                }
            }
        }

        return null;
    }

    public List<LogRecord> getTodayLogRecord(List<LogRecord> list) {
        String todayDay = DateFormatter.getFormattedDate(getCalendar());

        List<LogRecord> resultListRecords = new LinkedList<>();

        if (todayDay != null) {
            for (LogRecord record : list) {
                if (todayDay.equals(record.getDay())) {
                    resultListRecords.add(record);
                }
            }
        }

        return resultListRecords;
    }

    /**
     * The north cycles get only the today check, with the calculation shared with the south
     * cycles.
     */
    private void countLogbookViolationsCanadaNorth(
            EnumSet<ViolationType> violations,
            Map<ViolationType, AlertSeverity> alerts,
            int criteria,
            List<LogRecord> mergedData,
            List<LogRecord> mainData,
            List<LogRecord> allData
    ) throws SQLException {
        List<LogRecord> todayLog = getTodayLogRecord(allData);

        long offTimeLeft = CanadaSouthRules.getOffDutyTimeLeftForToday(
                todayLog,
                criteria
        );

        if (offTimeLeft - (MAX_TIME - getMinutes(getCalendar()))
                > THRESHOLD_MIN_OFFDUTY_LIMIT) {
            violations.add(ViolationType.OFF_DUTY_LIMIT_TODAY);
        }
    }

    /**
     * Switching from the 7-day to the 14-day cycle needs the newest merged record to be OffDuty
     * and at least 2160 long; switching back needs at least 4320. E.g. OffDuty for 2000 blocks the
     * first switch. Other pairs, empty data and query failures allow the switch.
     */
    public boolean isRestSufficentToSwitchCycle(CycleRule from, CycleRule to) {
        boolean isRestSufficent = true;

        try {
            List<LogRecord> allData = mDataGetter.getData(mCycleType);
            List<LogRecord> mergedData = mDataGetter.mergeSame(allData);
            if (mergedData != null && !mergedData.isEmpty()) {
                LogRecord record = mergedData.get(mergedData.size() - 1);
                long len = record.getLength();
                switch (from) {
                    case CANADA_70_7_SOUTH:
                        if (to == CycleRule.CANADA_120_14_SOUTH) {
                            if (record.getDriverState() != DriverState.OffDuty
                                    || len < 2160) {
                                isRestSufficent = false;
                            }
                        }
                        break;
                    case CANADA_70_7_NORTH:
                        if (to == CycleRule.CANADA_120_14_NORTH) {
                            if (record.getDriverState() != DriverState.OffDuty
                                    || len < 2160) {
                                isRestSufficent = false;
                            }
                        }
                        break;
                    case CANADA_120_14_SOUTH:
                        if (to == CycleRule.CANADA_70_7_SOUTH) {
                            if (record.getDriverState() != DriverState.OffDuty
                                    || len < 4320) {
                                isRestSufficent = false;
                            }
                        }
                        break;
                    case CANADA_120_14_NORTH:
                        if (to == CycleRule.CANADA_70_7_NORTH) {
                            if (record.getDriverState() != DriverState.OffDuty
                                    || len < 4320) {
                                isRestSufficent = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return isRestSufficent;
    }

    public void removeMalfunctionViolation(ViolationType type) {
        this.alertsForMalfunctions.remove(type);
    }

    /**
     * Sends the type's log file with a JSON description as a multipart request. It returns early
     * with no file or no network. The file is deleted only in onComplete, so a failed send leaves
     * it in place; errors are only logged.
     */
    public void sendMalfunctionToServer(final ViolationType type, Context context) {

        File malfunctionLog = MalfunctionLog.getLogFile(type);
        if (malfunctionLog == null) {
            ConnectionLog.d("Malfunction Report", type.name() + " Log file is null");
            return;
        }
        if (!NetworkUtils.isOnline(context)) {
            ConnectionLog.d("Malfunction Report", type.name() + " Log file could not be sent due "
                    + "to no network");
            return;
        }
        try {
            Malfunction malfunction = new Malfunction();
            malfunction.setDeviceType("Android");
            malfunction.setBuildType("2.8.0");
            malfunction.setDateTime(getFormattedDateForMalfunctionReport());

            if (helper.getActiveProtocol() == InterfaceProtocol.CalAmpLMU3640) {
                malfunction.setEldAuthValue(helper.getESN());
            } else {
                malfunction.setEldAuthValue(EldService.getDeviceAddress(mContext));
            }
            malfunction.setMalfunctionType(type.name());
            malfunction.setUnitId(NetworkProvider.getProvider()
                    .getLastSuccsessfulyLoginedUsersVehicleId());
            String tag = "Malfunction Report";

            MultipartBody.Part malfunctionPart = RetrofitMultipartHelper.prepareStringPart(
                    "malfunction",
                    new Gson().toJson(malfunction)
            );
            MultipartBody.Part filePart = RetrofitMultipartHelper.prepareFilePart(
                    "files",
                    malfunctionLog,
                    "text/plain"
            );

            MultipartBody.Part[] parts = new MultipartBody.Part[]{malfunctionPart, filePart};

            NetworkProvider.getProvider()
                    .getReportMalfunctionService()
                    .send(parts)
                    .subscribe(new Observer<BaseResponse>() {
                        @Override
                        public void onSubscribe(Disposable d) {

                        }

                        @Override
                        public void onNext(BaseResponse baseResponse) {

                        }

                        @Override
                        public void onError(Throwable e) {
                            ConnectionLog.d(tag, e.getMessage());
                        }

                        @Override
                        public void onComplete() {
                            ConnectionLog.d(tag, "Successfully sent");
                            if (malfunctionLog.exists()) {
                                malfunctionLog.delete();
                            }
                        }
                    });
        } catch (Exception e) {
            ConnectionLog.e("Malfunction Report", e.getMessage());
        }
    }

    private void saveDataTransferMalfunctionSentDate() {
        new PreferencesHelper(mContext)
                .setDataTransferMalfunctionSentDate(DateFormatter.getFormattedDate(
                        RulesHolder.getInstance().getCalendar()));
    }


    /**
     * Saves the VIN on today's log; nothing happens before today's log exists.
     */
    public void updateDailyLogWithVIN(String mDeviceVIN) {
        try {
            DailyLog dailyLog = getDailyLogForToday();

            if (dailyLog == null) {
                return;
            }

            dailyLog.setmDeviceVIN(mDeviceVIN);

            Dao<DailyLog, Long> logDao = DatabaseProvider.getInstance().getDailyLogDao();
            logDao.update(dailyLog);
            logDao.refresh(dailyLog);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only while both the cached state and today's last entry are Driving. The entry's first
     * positive odometer becomes its baseline, and distance is the reading minus that baseline,
     * e.g. 1012.5 - 1000.0 = 12.5. The first positive distance also saves a placeholder location.
     * Engine hours keep their first positive value as the start, while the end value always takes
     * the latest reading.
     */
    public void updateDistanceAndEngineHours(double odometer, double engineHours) {
        if (mDriverState != DriverState.Driving) {
            return;
        }

        try {
            DailyLog dailyLog = getDailyLogForToday();

            if (dailyLog == null) {
                return;
            }

            DailyLogEntry entry = new LinkedList<>(dailyLog.getEntries()).getLast();
            if (entry.getDriverState() != DriverState.Driving) {
                return;
            }

            if (odometer > 0) {
                if (null == entry.getOdometer() || entry.getOdometer() <= 0) {
                    entry.setOdometer(odometer);
                }
                if (odometer > entry.getOdometer()) {
                    if (entry.getDistance() <= 0.0) {
                        CoordinatesHelper.saveDummyLocationOnStateChange(mContext, DriverState.Driving);
                    }
                    entry.setDistance(odometer - entry.getOdometer());
                }
            }
            if (
                    (entry.getEngineHours() == null || entry.getEngineHours() <= 0) &&
                            engineHours > 0
                    ) {
                entry.setEngineHours(engineHours);
            }
            entry.setmEndEngineHours(engineHours);

            DatabaseProvider.getInstance().getDailyLogEntryDao().update(entry);

            ConnectionLog.d("DISTANCE",
                    "last odometer: " + odometer + " distance: " + entry.getDistance());
        } catch (SQLException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads preferences each time; the mTerminal field that the setter also writes is not read
     * here.
     */
    public String getTerminalAddress() {
        if (helper == null) {
            helper = new PreferencesHelper(mContext);
        }

        return helper.getTerminalAddress();
    }

    public void setTerminalAddress(String mTerminal) {
        this.mTerminal = mTerminal;
        helper.setTerminalAddress(mTerminal);
    }

    /**
     * Preferences first, then the user row, then the device default zone.
     */
    public TimeZone getExistingTimeZone() {
        if (helper == null) {
            helper = new PreferencesHelper(mContext);
        }

        String userTimeZone = helper.getExistingTimeZone();

        if (userTimeZone == null || userTimeZone.isEmpty()) {
            userTimeZone = getCurrentUser().getmExistingTimezone();
        }

        return TimeZone.getTimeZone(userTimeZone == null || userTimeZone.isEmpty() ?
                TimeZone.getDefault().getID() : userTimeZone);

    }

    public void setExistingTimeZone(TimeZone existingTimeZone) {
        this.mExistingTimeZone = existingTimeZone;
        if (helper == null) {
            helper = new PreferencesHelper(mContext);
        }

        helper.setExistingTimeZone(existingTimeZone.getID());

        updateExistingTimeZoneInDb(existingTimeZone.getID());
    }

    /**
     * Same fallback order as getExistingTimeZone, for the latest zone.
     */
    public TimeZone getLatestTimeZone() {
        if (helper == null) {
            helper = new PreferencesHelper(mContext);
        }

        String latestTimezone = helper.getLatestTimezone();

        if (latestTimezone == null || latestTimezone.isEmpty()) {
            User user = getCurrentUser();
            latestTimezone = user.getmLatestTimezone();
        }

        return TimeZone.getTimeZone(latestTimezone == null || latestTimezone.isEmpty() ?
                TimeZone.getDefault().getID() : latestTimezone);

    }

    public void setLatestTimeZone(TimeZone latestTimeZone) {
        this.mLatestTimeZone = latestTimeZone;
        if (helper == null) {
            helper = new PreferencesHelper(mContext);
        }
        helper.setLatestTimezone(latestTimeZone.getID());

        updateLatestTimezoneInDb(latestTimeZone.getID());
    }

    /**
     * May return null or an empty string when neither preferences nor the user row hold a company
     * zone.
     */
    public String getmCompanyTimezone() {
        if (helper == null) {
            helper = new PreferencesHelper(mContext);
        }

        String companyTimezone = helper.getCompanyTimezone();

        if (companyTimezone == null || companyTimezone.isEmpty()) {
            User user = getCurrentUser();
            companyTimezone = user.getmCompanyTimezone();
        }

        return companyTimezone;
    }

    public void setmCompanyTimezone(String mCompanyTimezone) {
        this.mCompanyTimezone = mCompanyTimezone;
        if (helper == null) {
            helper = new PreferencesHelper(mContext);
        }
        helper.setCompanyTimeZone(mCompanyTimezone);

        updateCompanyTimezoneInDb(mCompanyTimezone);
    }

    public String getmExistingTerminal() {
        if (helper == null) {
            helper = new PreferencesHelper(mContext);
        }

        return helper.getExistingTerminalAddress();
    }

    public void setmExistingTerminal(String mExistingTerminal) {
        this.mExistingTerminal = mExistingTerminal;
        if (helper == null) {
            helper = new PreferencesHelper(mContext);
        }

        helper.setExistingTerminalAddress(mExistingTerminal);
    }

    public boolean isCycleChanged() {
        return helper.isCycleChanged();
    }

    public void setCycleChanged(boolean isCycleChanged) {
        helper.setCycleChanged(isCycleChanged);
    }

    /**
     * Both the offset field and the time-zone field get the latest zone's ID, unlike createGapDay,
     * which converts GMT to UTC.
     */
    public void updateTodaysLogWithNewTimezone() {
        try {
            DailyLog dailyLog = getDailyLogForToday();
            if (dailyLog != null) {
                dailyLog.setTimezoneOffsetFromUtc(RulesHolder.getInstance().getLatestTimeZone()
                        .getID());
                dailyLog.setmTimeZone(getInstance().getLatestTimeZone().getID());
                dailyLog.setTerminal(RulesHolder.getInstance().getTerminalAddress());
                DatabaseProvider.getInstance().getDailyLogDao().update(dailyLog);
                DatabaseProvider.getInstance().getDailyLogDao().refresh(dailyLog);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the cached state without a time stamp, so getCurrentState reuses it only while the
     * previous stamp is still within 40 seconds.
     */
    public void setLastState(DriverState state) {
        mDriverState = state;
    }

    /**
     * Joins trailer names and additional trailers with a comma; e.g. "A,B" and "C" give "A,B,C",
     * and "A,B" alone gives "A,B" after the trailing comma is removed.
     */
    public String getAllTrailers(DailyLog log) {
        StringBuilder allTrailers = new StringBuilder();

        if (log.getmTrailerNames() != null && !log.getmTrailerNames().isEmpty()) {
            allTrailers.append(log.getmTrailerNames());
            allTrailers.append(",");
        }
        if (log.getmAdditionalTrailers() != null && !log.getmAdditionalTrailers().isEmpty()) {
            allTrailers.append(log.getmAdditionalTrailers());
        } else if (allTrailers.length() > 0) {
            allTrailers.delete(allTrailers.length() - 1, allTrailers.length());
        }

        return allTrailers.toString();
    }
    /**
     * Merges two comma lists: items of the first list that appear in the second (ignoring case)
     * are left out, then every item of the second follows. E.g. "A,B" and "b,C" give "A,b,C".
     * Items are not trimmed, so " B" and "B" count as different.
     */
    public String Join(String firstTrailers, String secondTrailers){
        List<String> firstTrailerArray = new ArrayList<String>();
        List<String> secondTrailerArray = new ArrayList<String>();

        if(firstTrailers != null) {
            String[] firstTrailerNames = firstTrailers.split(",");
            firstTrailerArray = Arrays.asList(firstTrailerNames);
        }
        if(secondTrailers != null) {
            String[] secondTrailerNames = secondTrailers.split(",");
            secondTrailerArray = Arrays.asList(secondTrailerNames);
        }
        List<String> temp = new ArrayList<String>();
        boolean isAlreadyExist = false;
        for (int i = 0; i < firstTrailerArray.size(); i++) {
            for (int j = 0; j < secondTrailerArray.size(); j++) {
                if (firstTrailerArray.get(i).equalsIgnoreCase(secondTrailerArray.get(j))) {
                    isAlreadyExist = true;
                    break;
                }
            }
            if (!isAlreadyExist) {
                temp.add(firstTrailerArray.get(i));
            }
            isAlreadyExist = false;
        }
        for (int i = 0; i < secondTrailerArray.size(); i++) {
            for (int j = 0; j < firstTrailerArray.size(); j++) {
                if (secondTrailerArray.get(i).equalsIgnoreCase(firstTrailerArray.get(j))) {
                    isAlreadyExist = false;
                    break;
                }
            }
            if (!isAlreadyExist) {
                temp.add(secondTrailerArray.get(i));
            }
        }
        for(String s : temp){
            Log.i("Trailers",s);
        }
       return TextUtils.join(",",temp);
    }

    /**
     * Builds comma lists of the current vehicle's trailer names and ids and merges them into
     * today's log through Join, keeping earlier entries that are not repeated. With no trailers
     * nothing changes.
     */
    public void updateTrailerNameAndIds() {
        User user = getCurrentUser();
        if (user == null || user.getVehicle() == null) {
            return;
        }

        try {
            Vehicle vehicle = DatabaseProvider.getInstance().getVehicleDao()
                    .queryForId(user.getVehicle().getId());

            if (null != vehicle.getTrailers() && vehicle.getTrailers().size() > 0) {
                StringBuilder trailerNames = new StringBuilder();
                StringBuilder trailerIds = new StringBuilder();

                for (Trailer trailer : vehicle.getTrailers()) {
                    trailerNames.append(trailer.getName());
                    trailerNames.append(",");
                    trailerIds.append(trailer.getId());
                    trailerIds.append(",");
                }
                trailerNames.delete(trailerNames.length() - 1, trailerNames.length());
                trailerIds.delete(trailerIds.length() - 1, trailerIds.length());

                DailyLog dailyLog = getDailyLogForToday();
                if (dailyLog != null) {

                    String existingTrailerIds = dailyLog.getmTrailerIds();
                    String existingTrailerNames = dailyLog.getmTrailerNames();
                    dailyLog.setmTrailerIds(Join(existingTrailerIds, trailerIds.toString()));
                    dailyLog.setmTrailerNames(Join(existingTrailerNames, trailerNames.toString()));
                    DatabaseProvider.getInstance().getDailyLogDao().update(dailyLog);
                    DatabaseProvider.getInstance().getDailyLogDao().refresh(dailyLog);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public String getSerialKey() {
        return helper.getSerialNumber();
    }

    public void setSerialKey(String serialKey) {
        helper.setSerialNumber(serialKey);
    }

    /**
     * Mirrors the current zone into the user row; the three methods below do the same for the
     * existing, latest and company zones.
     */
    private void updateCurrentTimezoneInDb(String timezone) {
        User user = getCurrentUser();
        if (user != null) {
            user.setCurrentUserTimezone(timezone);
            try {
                DatabaseProvider.getInstance().getUserDao().createOrUpdate(user);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateExistingTimeZoneInDb(String timezone) {
        User user = getCurrentUser();
        if (user != null) {
            user.setmExistingTimezone(timezone);
            try {
                DatabaseProvider.getInstance().getUserDao().createOrUpdate(user);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateLatestTimezoneInDb(String timezone) {
        User user = getCurrentUser();
        if (user != null) {
            user.setmLatestTimezone(timezone);
            try {
                DatabaseProvider.getInstance().getUserDao().createOrUpdate(user);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void updateCompanyTimezoneInDb(String timezone) {
        User user = getCurrentUser();
        if (user != null) {
            user.setmCompanyTimezone(timezone);
            try {
                DatabaseProvider.getInstance().getUserDao().createOrUpdate(user);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void savePushNotificationId(String pushId) {
        helper.setPushInstanceId(pushId);
    }

    public String getPushNotificationId() {
        return helper.getPushInstanceId();
    }

    public boolean isPluggedIn() {
        return mIsPluggedIn;
    }

    public void setIsPluggedIn(boolean pluggedIn) {
        this.mIsPluggedIn = pluggedIn;
    }

    /**
     * True only when today's newest entry is Driving and was marked from the ELD and read-only, as
     * markAsELD does.
     */
    public boolean isLastEntryEldAndDriving(Context context) {
        String day = DateFormatter.getFormattedDate(getInstance().getCalendar());
        try {
            DailyLog log = DatabaseProvider.getInstance().getDailyLogDao().queryBuilder().where()
                    .ne("pending", true).and().eq("day", day).and().eq("idDriver",
                            getInstance().getCurrentUserId()).queryForFirst();
            if (log != null && log.getEntries() != null && log.getEntries().size() > 0) {
                List<DailyLogEntry> entries = new LinkedList<>(log.getEntries());
                Collections.sort(entries);
                DailyLogEntry lastEntry = entries.get(entries.size() - 1);
                DatabaseProvider.getInstance().getDailyLogEntryDao().refresh(lastEntry);
                //check if there is an ongoing driving log
                return lastEntry.getFromEld()
                        && lastEntry.getReadOnly()
                        && lastEntry.getDriverState() == DriverState.Driving;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * -1 when there is no user or vehicle; each getCurrentUser call queries the database again.
     */
    public Long getCurrentVehicleId() {
        return getCurrentUser() != null && getCurrentUser().getVehicle() != null ? getCurrentUser
                ().getVehicle().getId() : Long.valueOf(-1L);
    }

    public Boolean getADC() {
        final long now = System.currentTimeMillis();

        if (mLastADCCheckTimeStamp < 0 ||
                now - mLastADCCheckTimeStamp > YM_PC_CACHE_LIFE_TIME_MS) {

            mLastADCCheckTimeStamp = now;

            return isADC();
        }

        return mADC != null ? mADC : false;
    }

    /**
     * Cache refill for getADC, in the same pattern as isPersonalUse.
     */
    private boolean isADC() {
        initDay();
        DailyLog dailyLog = null;

        try {
            dailyLog = getDailyLogForToday();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (dailyLog == null) {
            return false;
        }

        final LinkedList<DailyLogEntry> entries = new LinkedList<>(dailyLog.getEntries());

        Collections.sort(entries);

        final boolean isAdc = !entries.isEmpty() &&
                entries.getLast().getAdverseDrivingCondition();

        setADC(isAdc);

        return getADC();
    }

    public void setADC(Boolean isADC) {
        mADC = isADC;
        mLastADCCheckTimeStamp = System.currentTimeMillis();
    }

    public boolean needADCHours(List<LogRecord> list) {
        for (LogRecord record : list) {
            if (record.isAdverseDrivingCondition()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Looks for any adverse-driving record since the calculation point, using the same record
     * pipeline as getAllInfo but always cutting at getCP; Canada and Mexico cycles, and query
     * failures, give false.
     */
    public boolean isADCTakenToday() {
        try {
            if (mCycleType == CycleRule.CANADA_70_7_SOUTH || mCycleType == CycleRule
                    .CANADA_120_14_SOUTH
                    || mCycleType == CycleRule.CANADA_70_7_NORTH || mCycleType == CycleRule
                    .CANADA_120_14_NORTH
                    || mCycleType == CycleRule.MEXICO) {
                return false;
            }
            List<LogRecord> allData = mDataGetter.getData(mCycleType);
            List<LogRecord> notDriving = mDataGetter.mergeNotDriving(allData);
            List<LogRecord> regular = mDataGetter.mergeSame(allData);

            // CP is postponed for 10 hours

            LogRecord firstRecord = new LogRecord(DriverState.OffDuty, 10 * 60, "", false, false,
                    0.0);
            regular.add(0, firstRecord);
            List<LogRecord> mainData;

            int cp = mCalculationPointCounter.getCP(regular);
            mainData = mDataGetter.cutFromCP(regular, cp);
            //check if ADC taken
            for (LogRecord record : mainData) {
                if (record.isAdverseDrivingCondition()) {
                    return true;
                }
            }
            return false;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs the check-load time sync from doInBackground, off the main thread.
     */
    private class SyncCheckLoadLastAlertTime extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            syncCheckLoadLastAlertTime();
            return null;
        }
    }
    /**
     * Sums driving distance in mainData and raises the reminder broadcast either on the next
     * distance step or when more than three hours have passed after the first 50 units. Either way
     * it advances distanceConstant, stores the UTC time stamp and syncs it to the server.
     */
    void showCheckLoadReminderPopup(List<LogRecord> mainData) {
        double totalDistance = 0;
        for (LogRecord dailyLogEntry : mainData) {
            if (dailyLogEntry.getDriverState() == DriverState.Driving) {
                totalDistance += dailyLogEntry.getDistance();
            }
        }

        Log.d("CHECK_LOAD", "Distance: " + totalDistance);

        if(isDistanceConditionReachedToShowPopUp(totalDistance)){
            if (mContext == null) {
                Log.d("CHECK_LOAD", "Driving distance condition reached. Show Popup failed."
                        + "Context Null");
                return;
            }

            Log.d("CHECK_LOAD", "Driving distance condition reached.");
            mContext.sendBroadcast(new Intent("com.app.fleetlocate.services.eld.ACTION_CHECK_LOAD_REMINDER_POPUP"));

            distanceConstant++;
            mDateFormat.setTimeZone(TimeZone.getTimeZone(UTC_UPPER_CASE));
            Date now = new Date(System.currentTimeMillis());
            String timestamp = mDateFormat.format(now);
            Log.d("CHECK_LOAD", "DrivingConstant: " + distanceConstant);
            Log.d("CHECK_LOAD", "Timestamp: " + timestamp);

            helper.setLastCheckLoadTime(timestamp);
            new SyncCheckLoadLastAlertTime().execute();
        } else if(totalDistance > CHECK_LOAD_INITIAL_DISTANCE && is3HrsElapsed()) {
            if (mContext == null) {
                Log.d("CHECK_LOAD", "3hrs Elapsed after first 50miles Driving. Show Popup failed."
                        + "Context Null");
                return;
            }

            Log.d("CHECK_LOAD", "3hrs Elapsed after first 50miles Driving.");
            mContext.sendBroadcast(new Intent("com.app.fleetlocate.services.eld.ACTION_CHECK_LOAD_REMINDER_POPUP"));

            distanceConstant++;
            mDateFormat.setTimeZone(TimeZone.getTimeZone(UTC_UPPER_CASE));
            Date now = new Date(System.currentTimeMillis());
            String timestamp = mDateFormat.format(now);
            Log.d("CHECK_LOAD", "DrivingConstant: " + distanceConstant);
            Log.d("CHECK_LOAD", "Timestamp: " + timestamp);

            helper.setLastCheckLoadTime(timestamp);
            new SyncCheckLoadLastAlertTime().execute();
        }
    }

    /**
     * True when a stored check time is valid and more than 180 minutes old.
     */
    private boolean is3HrsElapsed() {
        mDateFormat.setTimeZone(TimeZone.getTimeZone(UTC_UPPER_CASE));
        Date now = new Date(System.currentTimeMillis());
        String currentTime = mDateFormat.format(now);
        if (isLastLoadCheckTimeValid(helper.getLastCheckLoadTime(), currentTime)) {
            return checkTimeDifference(helper.getLastCheckLoadTime(), currentTime)
                    > CHECK_LOAD_TIME;
        }
        return false;
    }

    /**
     * A stamp is valid when present and less than 1440 minutes old; e.g. 200 minutes gives valid
     * and is3HrsElapsed true, while 1500 gives invalid and false.
     */
    private boolean isLastLoadCheckTimeValid(String lastLoadCheckTime, String currentTime) {
        return !(lastLoadCheckTime == null || lastLoadCheckTime.equals("")) &&
                (checkTimeDifference(lastLoadCheckTime, currentTime) < MAX_TIME);
    }

    /**
     * Both strings are parsed with mDateFormat, whose zone the callers set to UTC; the result is
     * whole minutes.
     */
    private long checkTimeDifference(String lastLoadCheckTime, String currentTime) {
        Date castLastCheckTime = null;
        Date castCurrentTime = null;
        try {
            castLastCheckTime = mDateFormat.parse(lastLoadCheckTime);
            castCurrentTime = mDateFormat.parse(currentTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long difference = castCurrentTime.getTime() - castLastCheckTime.getTime();
        long diffMinutes = TimeUnit.MILLISECONDS.toMinutes(difference);
        Log.d("CHECK_LOAD", "TimeDiff: " + diffMinutes + " min");
        return diffMinutes;
    }

    /**
     * Distance up to the initial 50 resets the counter to 0, and -1 is first derived as whole
     * steps beyond 50. The reminder is due when distance minus 50 minus counter times 150 is at
     * least 0; e.g. counter 1 at 230 gives 230 - 50 - 150 = 30, so it is due, and the caller
     * raises the counter to 2, so the next is due at 350.
     */
    boolean isDistanceConditionReachedToShowPopUp(double totalDistance) {
        if (totalDistance <= CHECK_LOAD_INITIAL_DISTANCE) {
            //reset distance constant to ensure it will trigger only ones and only when the first 50
            // miles are reached, not anymore
            distanceConstant = 0;
        }

        if(distanceConstant == -1){
            distanceConstant = (int)((totalDistance - CHECK_LOAD_INITIAL_DISTANCE) /
                    CHECK_LOAD_DISTANCE);
        }

        double d = totalDistance - CHECK_LOAD_INITIAL_DISTANCE - distanceConstant *
                CHECK_LOAD_DISTANCE;
        return d >= 0;
    }

    /**
     * Sends the stored check-load time stamp to the server; the outcome is only logged.
     */
    private void syncCheckLoadLastAlertTime() {
        NetworkProvider.getProvider()
                .enqueueCall(NetworkProvider.getProvider()
                                .getCheckLoadLastAlertInfoService()
                                .syncCheckLoadLastAlertTime(
                                        new CheckLoadLastAlertInfo(helper.getLastCheckLoadTime())
                                ),
                        new ApiCallback<Response<Void>>() {
                            @Override
                            public void onSuccess(Response response) {
                                Log.d("CHECK_LOAD", "SYNC CHECK LOAD LAST ALERT TIME SUCCESS");
                            }

                            @Override
                            public void onFailure(ApiError apiError) {
                                Log.d("CHECK_LOAD",
                                        "SYNC CHECK LOAD LAST ALERT TIME SUCCESS FAILED");
                            }
                        });
    }

    /**
     * Enabled only with the preference on and the newest record in mainData being Driving.
     */
    private boolean isLoadCheckReminderEnabled(List<LogRecord> mainData) {
        return helper != null
                && helper
                .isCheckLoadAlertEnabled()
                && mainData != null
                && mainData.size() > 0
                && mainData.get(mainData.size() - 1).getDriverState() == DriverState.Driving;
    }

    private void setLastVehicleState() {
        mVehicleState = helper.getLastVehicleState();
    }

    public VehicleState getVehicleState() {
        return mVehicleState;
    }

    public void setVehicleState(VehicleState vehicleState) {
        this.mVehicleState = vehicleState;
        helper.setLastVehicleState(vehicleState);
    }

    public AdvancedDvirSections getAdvancedDvirSections() {
        return this.mAdvancedDvirSections;
    }

    public void setAdvancedDvirSections(AdvancedDvirSections advancedDvirSections) {
        this.mAdvancedDvirSections = advancedDvirSections;
    }

    /**
     * Walks the records since the calculation point from newest to oldest, adding up unbroken
     * OffDuty or SleepingBerth time; any other state restarts the sum. E.g. 20 minutes sleeping
     * then 15 off gives 35 >= 30, so true.
     */
    public boolean isRestBreakAlreadyTaken() {
        try {
            List<LogRecord> allData = mDataGetter.getData(mCycleType);
            mDataGetter.mergeNotDriving(allData);
            List<LogRecord> regular = mDataGetter.mergeSame(allData);
            int cp;
            LogRecord firstRecord = new LogRecord(DriverState.OffDuty, 10 * 60, "", false, false, 0.0);
            regular.add(0, firstRecord);

            cp = mCalculationPointCounter.getCP(regular);

            List<LogRecord> mainData = mDataGetter.cutFromCP(regular, cp);
            List<LogRecord> resultListRecords = new LinkedList<>(mainData);
            Collections.reverse(resultListRecords);
            // looks for 30 minutes of continuous off duty / sleeping berth time
            int len = 0;
            for (LogRecord current : resultListRecords) {
                if (mFilterContiniouseOm.isGood(current)) {
                    len += mFilterContiniouseOm.changeLength(current);
                    if (len >= 30) {
                        return true;
                    }
                } else {
                    len = 0;
                }
            }
            return false;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Walks today's entries newest first through the trailing OffDuty, SleepingBerth and OnDuty
     * entries, returning true when one has the break note; the first entry in another state ends
     * the search with false.
     */
    public boolean isRestBreakInProgress() {
        try {
            DailyLog log = getDailyLogForToday();
            if (log != null && log.getEntries() != null && log.getEntries().size() > 0) {
                List<DailyLogEntry> entries = new LinkedList<>(log.getEntries());
                Collections.sort(entries);
                Collections.reverse(entries);
                for (DailyLogEntry logEntry : entries) {
                    DriverState state = logEntry.getDriverState();
                    if (state == DriverState.OffDuty || state == DriverState.SleepingBerth || state
                            == DriverState.OnDuty) {
                        if (logEntry.getNote() != null && logEntry.getNote().contains(BREAK_NOTE)) {
                            return true;
                        }
                    } else {
                        return false;
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Passes only OffDuty and SleepingBerth records; isRestBreakAlreadyTaken uses it to measure
     * unbroken rest.
     */
    private Counter.Filter mFilterContiniouseOm = new Counter.Filter() {
        @Override
        public boolean isGood(LogRecord record) {
            return record.getDriverState() == DriverState.OffDuty || record.getDriverState() ==
                    DriverState.SleepingBerth;
        }
    };

    /**
     * Replaces the note of today's last sorted entry, only while today's log has no external id.
     */
    public void updateNote(String breakNote) {
        try {
            DailyLog log = getDailyLogForToday();
            if (log != null && isToday(log) && log.getExternalId() == null) {
                LinkedList<DailyLogEntry> entries = new LinkedList<>(log.getEntries());
                Collections.sort(entries);
                if (entries.size() == 0) {
                    return;
                }
                DailyLogEntry entry = entries.getLast();
                entry.setNote(breakNote);
                DatabaseProvider.getInstance().getDailyLogEntryDao().update(entry);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when no location was set yet or the cached one is more than five minutes old.
     */
    public String getLastLocation() {

        final long now = System.currentTimeMillis();
        final long diff = now - mLastLocationTimeStamp;

        if (mLastLocationTimeStamp < 0 || diff > LAST_LOCATION_CACHE_LIFE_TIME_MS) {
            return null; // no location yet or it is more than 5 minutes old
        }

        return mLastLocation;
    }

    /**
     * Stamps the time and stores the geocoded text, so getLastLocation serves it for the next five
     * minutes.
     */
    public void setLastLocation(Location location) {
        if (mGeocoder == null) {
            mGeocoder = new Geocoder(mContext, Locale.US);
        }
        mLastLocationTimeStamp = System.currentTimeMillis();
        mLastLocation = PositionTrackerHelper.getLocationFromCoordinates(mGeocoder, location);
    }

    public boolean isOBD2OdometerSuggestionShown() {
        return mIsOBD2OdometerSuggestionShown;
    }

    public void setOBD2OdometerSuggestionShown(boolean OBD2OdometerSuggestionShown) {
        mIsOBD2OdometerSuggestionShown = OBD2OdometerSuggestionShown;
    }

    public boolean isOBD2OffsetUpdated() {
        return mIsOBD2OffsetUpdated;
    }

    public void setOBD2OffsetUpdated(boolean OBD2OffsetUpdated) {
        mIsOBD2OffsetUpdated = OBD2OffsetUpdated;
    }

    /**
     * Called with the AOBRD and ELD-use preferences; AOBRD wins when both are on, and an empty
     * string means neither.
     */
    private String getDeviceType(boolean isOBD2, boolean useBLE) {
        String deviceType = "";
        if (isOBD2) {
            deviceType = "AOBRD";
        } else if (useBLE) {
            deviceType = "ELD";
        }
        return deviceType;
    }

    public boolean canUseADC() throws SQLException {
        return true;
    }
}
