/*
 * Stores the app's settings, device readings and sync flags as key-value pairs in one private
 * SharedPreferences file, reached through an instance that wraps a Context. Most public setters
 * and getters map to one fixed key and pass it to a small set of private static put/get overloads,
 * which choose the typed SharedPreferences call and write with apply(). Enums are kept by name or
 * int value and rebuilt on read, with a fallback when the stored value is missing or unknown.
 * Lists are kept as comma-joined strings, and states are kept as JSON read with Gson. The
 * postponed document IDs are edited by a read-copy-write step under a lock that all instances
 * share.
 */
package com.syrabex.gorillatracks.services.rules;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DarkMode;
import com.syrabex.gorillatrack.model.database.MapMode;
import com.syrabex.gorillatrack.model.network.JurisdictionItem;
import com.syrabex.gorillatrack.model.network.User;
import com.syrabex.gorillatracks.services.enums.VehicleState;
import com.syrabex.hodinv.eldlib.channel.EldChannelType;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instances cache no values, so every getter reads the preferences again. Two instances built on
 * the same Context therefore see each other's writes.
 */
public class PreferencesHelper {

    /**
     * All keys share one prefix and live in the PREF_TERMS file. Renaming a key string orphans the
     * value saved under the old string, so these strings must stay stable.
     */
    final private static String KEY_TIMEZONE = "com.app.fleetlocate.KEY_TIMEZONE";
    final private static String KEY_TERMS = "com.app.fleetlocate.KEY_TERMS";
    final private static String KEY_VEHICLE_TYPE = "com.app.fleetlocate.KEY_VEHICLE_TYPE";
    final private static String KEY_PROTOCOL_TYPE = "com.app.fleetlocate.KEY_PROTOCOL_TYPE";
    final private static String KEY_CYCLE_TYPE = "com.app.fleetlocate.KEY_CYCLE_TYPE";
    final private static String KEY_EXCEPTIONS = "com.app.fleetlocate.KEY_EXCEPTIONS";
    final private static String KEY_LAST_DAY = "com.app.fleetlocate.KEY_LAST_DAY";
    final private static String KEY_SIGNATURE = "com.app.fleetlocate.KEY_SIGNATURE";
    final private static String KEY_ELD = "com.app.fleetlocate.KEY_ELD";
    final private static String KEY_LOGS_FAILED_DATE = "com.app.fleetlocate.KEY_LOGS_FAILED_DATE";
    final private static String KEY_PENDING_LOGS_AVAILABLE = "com.app.fleetlocate.KEY_PENDING_LOGS_AVAILABLE";
    final private static String KEY_PENDING_LOGIN_EVENT = "com.app.fleetlocate.KEY_PENDING_LOGIN_EVENT";
    final private static String KEY_UNIDENTIFIED_LOG_SYNC_PENDING = "com.app.fleetlocate.KEY_UNIDENTIFIED_LOG_SYNC_PENDING";
    final private static String KEY_IS_AOBRD = "com.app.fleetlocate.KEY_IS_AOBRD";
    final private static String KEY_IS_FLEX_USER = "com.app.fleetlocate.KEY_IS_FLEX_USER";
    final private static String KEY_IS_BEACON_REQUIRED = "com.app.fleetlocate.KEY_IS_BEACON_REQUIRED";
    final private static String KEY_IS_MOVING = "com.app.fleetlocate.KEY_IS_MOVING";
    final private static String KEY_IS_PERSONAL_CONVEYENCE_ENABLED = "com.app.fleetlocate.KEY_IS_PERSONAL_CONVEYENCE_ENABLED";
    final private static String KEY_ELD_ANNOTATION = "com.app.fleetlocate.KEY_ELD_ANNOTATION";
    final private static String KEY_VEHICLE_ID = "com.app.fleetlocate.KEY_VEHICLE_ID";
    final private static String KEY_DRIVER_ID = "com.app.fleetlocate.KEY_DRIVER_ID";
    final private static String KEY_IS_YARD_MOVES_ENABLED = "com.app.fleetlocate.KEY_IS_YARD_MOVES_ENABLED";
    final private static String KEY_ELD_STATUS = "com.app.fleetlocate.KEY_ELD_STATUS";
    final private static String KEY_DRIVER_CABIN_UUID = "com.app.fleetlocate.KEY_DRIVER_CABIN_UUID";
    final private static String KEY_ELD_CONNECTED_TODAY = "com.app.fleetlocate.KEY_ELD_CONNECTED_TODAY";
    final private static String KEY_CO_DRIVER_ID = "com.app.fleetlocate.KEY_CO_DRIVER_ID";
    final private static String KEY_DRIVE_SWITCH_SPEED = "com.app.fleetlocate.KEY_DRIVE_SWITCH_SPEED";
    final private static String KEY_HAS_UNIDENTIFIED_DIAGONOSTICS = "com.app.fleetlocate.KEY_HAS_UNIDENTIFIED_DIAGONOSTICS";
    final private static String KEY_SUBSCRIPTIONS = "com.app.fleetlocate.KEY_SUBSCRIPTIONS";
    final private static String KEY_FMCSA_LAST_SEND_DATE = "com.app.fleetlocate.KEY_FMCSA_LAST_SEND_DATE";
    final private static String KEY_LAST_ODOMETER = "com.app.fleetlocate.KEY_LAST_ODOMETER";
    final private static String KEY_LAST_ENGINE_HOURS = "com.app.fleetlocate.KEY_LAST_ENGINE_HOURS";
    final private static String KEY_ENGINE_ON = "com.app.fleetlocate.KEY_ENGINE_ON";
    final private static String KEY_ENGINE_SPEED = "com.app.fleetlocate.KEY_ENGINE_SPEED";
    final private static String KEY_ELD_LATITUDE = "com.app.fleetlocate.KEY_ELD_LATITUDE";
    final private static String KEY_ELD_LONGITUDE = "com.app.fleetlocate.KEY_ELD_LONGITUDE";
    final private static String KEY_CHANNEL_TYPE = "com.app.fleetlocate.KEY_CHANNEL_TYPE";
    final private static String KEY_DATA_TRANSFER_MALFN_SENT_DATE = "com.app.fleetlocate.KEY_DATA_TRANSFER_MALFN_SENT_DATE";
    final private static String KEY_ESN = "com.app.fleetlocate.KEY_ESN";
    final private static String KEY_TERMINAL_ADDRESS = "com.app.fleetlocate.KEY_TERMINAL_ADDRESS";
    final private static String KEY_EXISTING_TERMINAL_ADDRESS = "com.app.fleetlocate.KEY_EXISTING_TERMINAL_ADDRESS";
    final private static String KEY_TERMINAL_ZIP_CODE = "com.app.fleetlocate.KEY_TERMINAL_ZIP_CODE";
    final private static String KEY_COMPANY_ZIP_CODE = "com.app.fleetlocate.KEY_COMPANY_ZIP_CODE";
    final private static String KEY_SERIAL_NUMBER = "com.app.fleetlocate.KEY_SERIAL_NUMBER";
    final private static String KEY_CYCLE_CHANGED = "com.app.fleetlocate.KEY_CYCLE_CHANGED";
    final private static String KEY_SHOULD_RESET_YM = "com.app.fleetlocate.KEY_SHOULD_RESET_YM";
    final private static String KEY_CURRENT_TIMEZONE = "com.app.fleetlocate.KEY_CURRENT_TIMEZONE";
    final private static String KEY_LATEST_TIMEZONE = "com.app.fleetlocate.KEY_LATEST_TIMEZONE";
    final private static String KEY_COMPANY_TIMEZONE = "com.app.fleetlocate.KEY_COMPANY_TIMEZONE";
    final private static String KEY_EXISTING_TIMEZONE = "com.app.fleetlocate.KEY_EXISTING_TIMEZONE";
    final private static String KEY_PUSH_NOTIFICATION_ID = "com.app.fleetlocate.KEY_PUSH_NOTIFICATION_ID";
    final private static String KEY_ELD_DOCUMENTS_IDS_TO_DELETE = "com.app.fleetlocate.KEY_ELD_DOCUMENTS_IDS_TO_DELETE";
    final private static String KEY_DISTANCE_UNIT = "com.app.fleetlocate.KEY_DISTANCE_UNIT";
    final private static String KEY_SIMMA_HARDWARE_VERSION = "com.app.fleetlocate.KEY_SIMMA_HARDWARE_VERSION";
    final private static String KEY_SIMMA_SOFTWARE_VERSION = "com.app.fleetlocate.KEY_SIMMA_SOFTWARE_VERSION";
    final private static String KEY_SIMMA_VERSION_CHECK_NEEDED = "com.app.fleetlocate.KEY_SIMMA_VERSION_CHECK_NEEDED";
    final private static String KEY_ADVERSE_DRIVING_CONDITION = "com.app.fleetlocate.KEY_ADVERSE_DRIVING_CONDITION";
    final private static String KEY_LAST_CHECK_LOAD_TIME = "com.app.fleetlocate.KEY_LAST_CHECK_LOAD_TIME";
    final private static String KEY_CHECK_LOAD_ALERT = "com.app.fleetlocate.KEY_CHECK_LOAD_ALERT";
    final private static String KEY_NON_DOT_TRIP_ENABLED = "com.app.fleetlocate.KEY_NON_DOT_TRIP_ENABLED";
    final private static String KEY_NON_DOT_TRIP_ADMIN_ENABLED = "com.app.fleetlocate.KEY_NON_DOT_TRIP_ADMIN_ENABLED";
    final private static String KEY_LAST_VEHICLE_STATE = "com.app.fleetlocate.KEY_LAST_VEHICLE_STATE";
    final private static String KEY_ELD_EVENT_EDIT = "com.app.fleetlocate.KEY_ELD_EVENT_EDIT";
    final private static String KEY_IS_SIMMA_FIRMWARE_UPGRADE_NEEDED = "com.app.fleetlocate.KEY_IS_SIMMA_FIRMWARE_UPGRADE_NEEDED";
    final private static String KEY_LAST_RATED_VERSION = "com.app.fleetlocate.KEY_LAST_RATED_VERSION";
    final private static String KEY_LAST_RATED_TIME = "com.app.fleetlocate.KEY_LAST_RATED_TIME";
    final private static String KEY_IS_APP_RATING_DIMISSED = "com.app.fleetlocate.KEY_IS_APP_RATING_DIMISSED";
    final private static String KEY_NEW_PLAYSTORE_LINK = "com.app.fleetlocate.KEY_NEW_PLAYSTORE_LINK";
    final private static String KEY_MAP_MODE = "com.app.fleetlocate.KEY_MAP_MODE";
    final private static String KEY_IS_MAP_HIDDEN = "com.app.fleetlocate.KEY_IS_MAP_HIDDEN";
    /**
     * The stored key string leaves out the IS_ that the constant name has. The string, not the
     * constant name, identifies the value on disk.
     */
    final private static String KEY_IS_AG_EXEMPTION = "com.app.fleetlocate.KEY_AG_EXEMPTION";
    final private static String KEY_SHOW_RATE_POP_UP = "com.app.fleetlocate.KEY_SHOW_RATE_POP_UP";
    final private static String KEY_SHOW_TRANSITION_POP_UP = "com.app.fleetlocate.KEY_SHOW_TRANSITION_POP_UP";
    final private static String KEY_IS_OW_ENABLED = "com.app.fleetlocate.KEY_IS_OW_ENABLED";
    final private static String KEY_TRANSITION_MESSAGE = "com.app.fleetlocate.KEY_TRANSITION_MESSAGE";
    private final static String KEY_AVAILABLE_CYCLE_RULES = "com.app.fleetlocate.KEY_AVAILABLE_CYCLE_RULES";
    private final static String KEY_AVAILABLE_EXCEPTIONS = "com.app.fleetlocate.KEY_AVAILABLE_EXCEPTIONS";
    private final static String KEY_AVAILABLE_VEHICLE_TYPES = "com.app.fleetlocate.KEY_AVAILABLE_VEHICLE_TYPES";
    private final static String KEY_DEFAULT_CYCLE_RULE = "com.app.fleetlocate.KEY_DEFAULT_CYCLE_RULE";
    private final static String KEY_DEFAULT_VEHICLE_TYPE = "com.app.fleetlocate.KEY_DEFAULT_VEHICLE_TYPE";
    /**
     * Holds a double narrowed to float. It is read back through the float get overload with 0.0 as
     * the default.
     */
    private final static String KEY_OBD2_ODOMETER_OFFSET = "com.app.fleetlocate.KEY_OBD2_ODOMETER_OFFSET";
    //New Login Flow
    private final static String KEY_IS_FROM_LOGIN = "com.app.fleetlocate.KEY_IS_FROM_LOGIN";
    //Dark Mode
    private final static String KEY_DARK_MODE = "com.app.fleetlocate.KEY_DARK_MODE";

    private final static String KEY_IS_CONNECTION_LOG_SYNC_IN_PROGRESS =
            "com.app.fleetlocate.KEY_IS_CONNECTION_LOG_SYNC_IN_PROGRESS";
    private final static String KEY_IS_MANUAL_DRIVING_SWITCH_ENABLED =
            "com.app.fleetlocate.KEY_IS_MANUAL_DRIVING_SWITCH_ENABLED";
    private final static String KEY_IS_LAST_DOCUMENTS_SYNC_SCHEDULED =
            "com.app.fleetlocate.KEY_IS_LAST_DOCUMENTS_SYNC_SCHEDULED";
    private final static String KEY_PARTS_INVENTORY_ENABLED = "com.app.fleetlocate.KEY_PARTS_INVENTORY_ENABLED";
    private final static String KEY_STATES = "com.app.fleetlocate.KEY_STATES";
    private final static String LAST_ODOMETER_FROM_COORDINATES = "com.app.fleetlocate.LAST_ODOMETER_FROM_COORDINATES";

    /**
     * Name of the file that every accessor uses. clearPrefs wipes all keys in it.
     */
    final private static String PREF_TERMS = "com.app.fleetlocate.PREF_TERMS";
    final private static String PREF_OPTIONS = "com.app.fleetlocate.PREF_OPTIONS";
    /**
     * Static, so it orders the postponed-ID edits across all instances. The synchronized methods
     * on their own lock only the current instance.
     */
    final private static Object SYNC_LOCK = new Object();
    /**
     * Context used for every read and write. Only the boolean get overload and two rating setters
     * check it for null. Every other accessor dereferences it.
     */
    private Context mContext;
    private EldChannelType mEldChannelType;

    /**
     * Keeps the given Context as is. No preferences are opened until the first accessor call.
     */
    public PreferencesHelper(Context context) {
        mContext = context;
    }

    public void setAccepted() {
        put(mContext, KEY_TERMS, true);
    }

    /**
     * Returns false until setAccepted has run, and returns false again after clearPrefs.
     */
    public boolean isAccepted() {
        return get(mContext, KEY_TERMS, false);
    }

    /**
     * Writes only KEY_TIMEZONE. setupTimeZoneFromUser calls this and setCurrentUserTimeZone so
     * that both keys receive the company zone.
     */
    public void setLastTimeZone(String timeZone) {
        Log.d("TIMEZONE", "TIMEZONE: "+timeZone);
        put(mContext, KEY_TIMEZONE, timeZone);
    }

    public String getLastTimeZone() {
        return get(mContext, KEY_TIMEZONE, "");
    }

    /**
     * The type is stored by its toString() text. A null put removes the key, because
     * SharedPreferences treats a null string that way, so the getter then falls back to its
     * default.
     */
    public void setLastVehicleType(VehicleType vehicleType) {
        put(mContext, KEY_VEHICLE_TYPE, vehicleType != null ? vehicleType.toString() : null);
    }

    /**
     * When nothing is stored, valueOf throws NullPointerException. For a name that matches no
     * constant it throws IllegalArgumentException. Both are swallowed, so either case returns
     * Property, for example a saved name that no longer exists.
     */
    public VehicleType getLastVehicleType() {
        String value = get(mContext, KEY_VEHICLE_TYPE, (String) null);
        try {
            VehicleType vt = VehicleType.valueOf(value);
            if (vt != null) {
                return vt;
            }
        } catch (IllegalArgumentException | NullPointerException e) {
        }

        return VehicleType.Property;
    }

    /**
     * Uses the same lookup as getLastVehicleType. NONE is the fallback for a missing or unknown
     * name.
     */
    public InterfaceProtocol getActiveProtocol() {
        String value = get(mContext, KEY_PROTOCOL_TYPE, (String) null);
        try {
            InterfaceProtocol vt = InterfaceProtocol.valueOf(value);
            if (vt != null) {
                return vt;
            }
        } catch (IllegalArgumentException | NullPointerException e) {
        }

        return InterfaceProtocol.NONE;
    }

    /**
     * A null protocol removes the key, so the next getActiveProtocol call returns NONE.
     */
    public void setActiveProtocol(InterfaceProtocol activeProtocol) {
        put(mContext, KEY_PROTOCOL_TYPE, activeProtocol != null ? activeProtocol.toString() : null);
    }

    public void setLastCycleType(CycleRule cycleRule) {
        put(mContext, KEY_CYCLE_TYPE, cycleRule != null ? cycleRule.toString() : null);
    }

    /**
     * Resolves in three tiers: the saved rule, then the name from getDefaultCycleRule, then
     * USA_60_7. Example: with no saved rule and no default stored, valueOf gets the empty default
     * name and throws. The error is logged and USA_60_7 is returned.
     */
    public CycleRule getLastCycleType() {
        String value = get(mContext, KEY_CYCLE_TYPE, (String) null);
        try {
            CycleRule rule = CycleRule.valueOf(value);
            if (rule != null) return rule;
        } catch (IllegalArgumentException | NullPointerException e) {
        }
        // The default name comes from KEY_DEFAULT_CYCLE_RULE. setAllCycleRulesForUser fills that
        // key with the first entry of CycleRule.getAllCycleRules().
        try {
            return CycleRule.valueOf(getDefaultCycleRule());
        } catch (IllegalArgumentException e) {
            Log.e("Error_GetLastCycleType", e.getLocalizedMessage());
        }
        return CycleRule.USA_60_7;
    }


    /**
     * Converts the enums to names because SharedPreferences holds only string sets. An empty
     * EnumSet is saved as an empty set and reads back empty. The argument must be non-null because
     * the loop iterates it.
     */
    public void setLastExceptions(EnumSet<ExceptionTypes> exceptionTypes) {
        Set<String> exceptions = new HashSet<>();
        for (ExceptionTypes ex : exceptionTypes) {
            exceptions.add(ex.toString());
        }

        put(mContext, KEY_EXCEPTIONS, exceptions);
    }

    /**
     * Names that no longer match an ExceptionTypes constant are skipped without error. For
     * example, a saved set with one valid and one retired name yields a one-element EnumSet.
     */
    public EnumSet<ExceptionTypes> getLastExceptions() {
        // The default is Collections.emptySet(), so a key that was never written gives a loop over
        // nothing rather than a null.
        Set<String> values = get(mContext, KEY_EXCEPTIONS, Collections.emptySet());
        EnumSet<ExceptionTypes> exceptionTypes = EnumSet.noneOf(ExceptionTypes.class);
        for (String element : values) {
            try {
                ExceptionTypes et = ExceptionTypes.valueOf(element);
                exceptionTypes.add(et);
            } catch (IllegalArgumentException | NullPointerException e) {
            }
        }

        return exceptionTypes;
    }

    /**
     * Returns null until a day string has been saved. The text is returned exactly as the caller
     * stored it.
     */
    public String getLastDay() {
        return get(mContext, KEY_LAST_DAY, (String) null);
    }

    public void setLastDay(String value) {
        put(mContext, KEY_LAST_DAY, value);
    }

    /**
     * A null signature removes the key, so getCurrentSignature returns null again.
     */
    public void setCurrentSignature(String signature) {
        put(mContext, KEY_SIGNATURE, signature);
    }

    public String getCurrentSignature() {
        return get(mContext, KEY_SIGNATURE, (String) null);
    }

    public void setUseEld(boolean useEld) {
        put(mContext, KEY_ELD, useEld);
    }

    /**
     * Below API 18 (JELLY_BEAN_MR2) this returns false whatever was stored, so setUseEld(true) has
     * no effect on such devices.
     */
    public boolean getUseEld() {
        if (Build.VERSION_CODES.JELLY_BEAN_MR2 > Build.VERSION.SDK_INT) {
            return false;
        }
        return get(mContext, KEY_ELD, false);
    }

    public void setIsFlexUser(boolean isFlex) {
        put(mContext, KEY_IS_FLEX_USER, isFlex);
    }

    public boolean getIsFlexUser() {
        return get(mContext, KEY_IS_FLEX_USER, false);
    }

    public void setHasUnIdentifiedLogToSync(boolean hasUnIdentifiedLogToSync) {
        put(mContext, KEY_UNIDENTIFIED_LOG_SYNC_PENDING, hasUnIdentifiedLogToSync);
    }

    public boolean getHasUnIdentifiedLogToSync() {
        return get(mContext, KEY_UNIDENTIFIED_LOG_SYNC_PENDING, false);
    }

    public void setIsAOBRD(boolean isAOBRD) {
        put(mContext, KEY_IS_AOBRD, isAOBRD);
    }

    public boolean getIsAOBRD() {
        return get(mContext, KEY_IS_AOBRD, false);
    }

    public void setLogsPendingUpload(boolean pending) {
        put(mContext, KEY_PENDING_LOGS_AVAILABLE, pending);
    }

    public void setLogsFailedDate(long date) {
        put(mContext, KEY_LOGS_FAILED_DATE, date);
    }

    /**
     * Returns -1 while no failure date has been written.
     */
    public long getLogsFailedDate() {
        return get(mContext, KEY_LOGS_FAILED_DATE, -1L);
    }

    /**
     * Defaults to true, so a fresh install or cleared prefs count as having pending uploads until
     * setLogsPendingUpload(false) runs.
     */
    public boolean isAnyLogPendingUpload() {
        return get(mContext, KEY_PENDING_LOGS_AVAILABLE, true);
    }

    public void setLoginEventPending(boolean pending) {
        put(mContext, KEY_PENDING_LOGIN_EVENT, pending);
    }

    /**
     * Defaults to true in the same way, so a login event counts as pending until
     * setLoginEventPending(false) is written.
     */
    public boolean isLoginEventPending() {
        return get(mContext, KEY_PENDING_LOGIN_EVENT, true);
    }

    /**
     * User, company and company time zone must all be non-null. If any is null, the method throws
     * before writing, so neither time zone key changes. On success the same zone string goes to
     * KEY_TIMEZONE and KEY_CURRENT_TIMEZONE.
     */
    public void setupTimeZoneFromUser(User currentUser) throws IllegalArgumentException {
        if (currentUser != null && currentUser.getCompany() != null && currentUser.getCompany().getTimeZone() != null) {
            String timeZone = currentUser.getCompany().getTimeZone();
            //user time zone
            setLastTimeZone(timeZone);
            setCurrentUserTimeZone(timeZone);
        } else {
            throw new IllegalArgumentException("time zone must be set by company manager");
        }

    }

    /**
     * Holds both this instance's lock and the shared SYNC_LOCK, so the read, copy, add and write
     * of the ID set act as one step across instances. Without the lock, two callers could read the
     * same old set and one addition would be lost.
     */
    public synchronized void postponeEldDocumentDelete(String documentLogId) {
        synchronized (SYNC_LOCK) {
            Set<String> docIds = PreferencesHelper.get(mContext, KEY_ELD_DOCUMENTS_IDS_TO_DELETE, (Set<String>) null);
            if (docIds == null) {
                // The first postponed ID starts a new insertion-ordered set with room for 10
                // entries.
                docIds = new LinkedHashSet<>(10);
            } else {
                // the set returned by SharedPreferences must not be modified in place
                docIds = new LinkedHashSet<>(docIds);
            }

            // Adding an ID that is already present leaves the set unchanged, but the write still
            // happens.
            docIds.add(documentLogId);
            put(mContext, KEY_ELD_DOCUMENTS_IDS_TO_DELETE, docIds);
        }
    }

    /**
     * Returns null when nothing has been postponed. The set comes straight from SharedPreferences,
     * so callers copy it before editing, as the two methods beside this one do.
     */
    public Set<String> getPostponedEldDocumentIds() {
        return get(mContext, KEY_ELD_DOCUMENTS_IDS_TO_DELETE, (Set<String>) null);
    }


    /**
     * Removes the first ID equal to failedLogId, ignoring case, under the same two locks as
     * postponeEldDocumentDelete. If no entry matches, or no set exists, nothing is written.
     */
    public synchronized void resetPostponeEldDocumentDelete(String failedLogId) {
        synchronized (SYNC_LOCK) {
            Set<String> docIds = PreferencesHelper.get(mContext, KEY_ELD_DOCUMENTS_IDS_TO_DELETE, (Set<String>) null);
            if (docIds == null) {
                return;
            }
            // the set returned by SharedPreferences must not be modified in place
            docIds = new LinkedHashSet<>(docIds);

            // The break right after remove ends the loop before the iterator advances over the
            // changed set. Advancing would throw ConcurrentModificationException.
            for (String documentLogId : docIds) {
                if (documentLogId.equalsIgnoreCase(failedLogId)) {
                    docIds.remove(documentLogId);
                    put(mContext, KEY_ELD_DOCUMENTS_IDS_TO_DELETE, docIds);
                    break;
                }
            }

        }
    }

    public String getDriverCabinUUID() {
        return get(mContext, KEY_DRIVER_CABIN_UUID, (String) null);
    }

    /**
     * Stores the UUID first, then sets the beacon flag to match: a non-empty UUID makes a beacon
     * required, and null or empty clears the flag. A null UUID also removes the UUID key.
     */
    public void saveDriverCabinUUID(String driverUUID) {
        put(mContext, KEY_DRIVER_CABIN_UUID, driverUUID);
        if (driverUUID != null && !driverUUID.isEmpty()) {
            setBeaconRequired(true);
        } else {
            setBeaconRequired(false);
        }
    }

    public boolean isBeaconRequired() {
        return get(mContext, KEY_IS_BEACON_REQUIRED, false);
    }

    public void setBeaconRequired(boolean isBeaconRequired) {
        put(mContext, KEY_IS_BEACON_REQUIRED, isBeaconRequired);
    }

    /**
     * Stored under KEY_ELD_STATUS. The boolean there is the exemption flag, and it reads false
     * until set.
     */
    public void setExemptFromEld(boolean exemptedFromEld) {
        put(mContext, KEY_ELD_STATUS, exemptedFromEld);
    }

    public boolean isExemptFromEld() {
        return get(mContext, KEY_ELD_STATUS, false);
    }

    public void setEldAnnotation(String annotation) {
        put(mContext, KEY_ELD_ANNOTATION, annotation);
    }

    public String getEldAnnotation() {
        return get(mContext, KEY_ELD_ANNOTATION, (String) null);
    }

    /**
     * Defaults to false, so a cleared or fresh store reports the vehicle as not moving.
     */
    public void setIsMoving(boolean isMoving) {
        put(mContext, KEY_IS_MOVING, isMoving);
    }

    public boolean isMoving() {
        return get(mContext, KEY_IS_MOVING, false);
    }

    public void setIsPersonalConveyenceEnabled(boolean enabled) {
        put(mContext, KEY_IS_PERSONAL_CONVEYENCE_ENABLED, enabled);
    }

    public boolean isPersonalConveyenceEnabled() {
        return get(mContext, KEY_IS_PERSONAL_CONVEYENCE_ENABLED, false);
    }

    /**
     * The Long is unboxed to match the long put overload, so null must not be passed.
     */
    public void setVehicleId(Long vehicleId) {
        put(mContext, KEY_VEHICLE_ID, vehicleId);
    }

    /**
     * Returns 0 while no vehicle ID has been saved.
     */
    public long getVehicleId() {
        return get(mContext, KEY_VEHICLE_ID, 0l);
    }

    /**
     * The Long is unboxed in the same way as setVehicleId, so a null argument throws before
     * anything is written.
     */
    public void setDriverId(Long driverId) {
        put(mContext, KEY_DRIVER_ID, driverId);
    }

    public long getDriverId() {
        return get(mContext, KEY_DRIVER_ID, 0l);
    }

    /**
     * Takes a primitive long, unlike setDriverId. The getter returns 0 until a co-driver ID is
     * saved.
     */
    public void setCoDriverId(long coDriverId) {
        put(mContext, KEY_CO_DRIVER_ID, coDriverId);
    }

    public long getCoDriverId() {
        return get(mContext, KEY_CO_DRIVER_ID, 0l);
    }

    public void setIsYardMovesEnabled(boolean enabled) {
        put(mContext, KEY_IS_YARD_MOVES_ENABLED, enabled);
    }

    public boolean isYardMovesEnabled() {
        return get(mContext, KEY_IS_YARD_MOVES_ENABLED, false);
    }

    /**
     * Every accessor reaches this one private file. Android returns the same SharedPreferences
     * object for a given name within a process, so a write through any instance is visible to all
     * of them.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_TERMS, Context.MODE_PRIVATE);
    }

    /**
     * Each put opens its own editor, so every setter call is a separate edit with its own apply.
     */
    private static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background. A get
     * that follows sees the new value even before it reaches disk.
     */
    private static void put(Context context, String key, int value) {
        getEditor(context).putInt(key, value).apply();
    }

    private static void put(Context context, String key, boolean value) {
        getEditor(context).putBoolean(key, value).apply();
    }

    private static void put(Context context, String key, float value) {
        getEditor(context).putFloat(key, value).apply();
    }

    private static void put(Context context, String key, long value) {
        getEditor(context).putLong(key, value).apply();
    }

    /**
     * A null value removes the key. This is how the nullable setters reset a key so that its
     * getter returns the default again.
     */
    private static void put(Context context, String key, String value) {
        getEditor(context).putString(key, value).apply();
    }

    /**
     * A null set removes the key, so the set getters then return their defaults.
     */
    private static void put(Context context, String key, Set<String> values) {
        getEditor(context).putStringSet(key, values).apply();
    }

    private static int get(Context context, String key, int def) {
        return getPrefs(context).getInt(key, def);
    }

    /**
     * A null Context returns false even when def is true. In that case isAnyLogPendingUpload and
     * isLoginEventPending report false. The other get overloads have no such check.
     */
    private static boolean get(Context context, String key, boolean def) {
        if (context == null)
            return false;
        return getPrefs(context).getBoolean(key, def);
    }

    /**
     * Each key must keep one type. Reading a key with a different typed getter than the one used
     * to write it throws ClassCastException.
     */
    private static float get(Context context, String key, float def) {
        return getPrefs(context).getFloat(key, def);
    }

    private static long get(Context context, String key, long def) {
        return getPrefs(context).getLong(key, def);
    }

    private static String get(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    private static Set<String> get(Context context, String key, Set<String> def) {
        return getPrefs(context).getStringSet(key, def);
    }

    /**
     * The day is stored as plain text in whatever format the caller gives. The getter returns an
     * empty string while nothing is saved.
     */
    public void setLastDayEldConnected(String ldDate) {
        put(mContext, KEY_ELD_CONNECTED_TODAY, ldDate);
    }

    public String getLastDayEldConnected() {
        return get(mContext, KEY_ELD_CONNECTED_TODAY, "");
    }

    public void setEngineSpeed(String engineSpeed) {
        put(mContext, KEY_ENGINE_SPEED, engineSpeed);
    }

    /**
     * Kept as text with "0" as the default, so callers parse the number themselves.
     */
    public String getEngineSpeed() {
        return get(mContext, KEY_ENGINE_SPEED, "0");
    }

    /**
     * Narrowed to float for storage and widened back by the getter, so precision beyond float is
     * lost. Reads 5.0 until a speed is saved.
     */
    public void setDriveSwitchSpeed(double speed) {
        put(mContext, KEY_DRIVE_SWITCH_SPEED, (float) speed);
    }

    public double getDriveSwitchSpeed() {
        return get(mContext, KEY_DRIVE_SWITCH_SPEED, 5.0f);
    }

    public boolean getIsReportedUnIdentifiedDiagnostics() {
        return get(mContext, KEY_HAS_UNIDENTIFIED_DIAGONOSTICS, false);
    }

    public void setHasUnidentifiedDiagnostics(boolean hasUnidentifiedDiagnostics) {
        put(mContext, KEY_HAS_UNIDENTIFIED_DIAGONOSTICS, hasUnidentifiedDiagnostics);
    }

    public void setSubscriptions(String subscriptions) {
        put(mContext, KEY_SUBSCRIPTIONS, subscriptions);
    }

    /**
     * Parses a comma-separated string such as "3,7,12" into [3, 7, 12]. Returns null, not an empty
     * list, when nothing is stored. Elements are parsed as they are, so a space beside a number
     * makes Integer.parseInt throw NumberFormatException to the caller.
     */
    public List<Integer> getSubscriptions() {
        String subscriptions = get(mContext, KEY_SUBSCRIPTIONS, "");
        List<Integer> subcriptionsUsers = null;
        if (subscriptions != null && !"".equals(subscriptions)) {
            subcriptionsUsers = new ArrayList<>();
            String[] subscription = subscriptions.split(",");

            for (String element : subscription) {
                subcriptionsUsers.add(Integer.parseInt(element));
            }
        }
        return subcriptionsUsers;
    }

    public void setFmcsaLastSendDate(String value) {
        put(mContext, KEY_FMCSA_LAST_SEND_DATE, value);
    }

    public String getFmcsaLastSendDate() {
        return get(mContext, KEY_FMCSA_LAST_SEND_DATE, (String) null);
    }

    /**
     * Stored as float, so large readings are rounded. For example, 1234567.8 is saved as
     * 1234567.75, the nearest float, and read back as that value.
     */
    public void setLastOdometer(double odometer) {
        put(mContext, KEY_LAST_ODOMETER, (float) odometer);
    }

    public double getLastOdometer() {
        return get(mContext, KEY_LAST_ODOMETER, 0.0f);
    }

    /**
     * Kept as a long with 0 as the default until engine hours are saved.
     */
    public void setLastEngineHours(long engineHours) {
        put(mContext, KEY_LAST_ENGINE_HOURS, engineHours);
    }

    public long getLastEngineHours() {
        return get(mContext, KEY_LAST_ENGINE_HOURS, 0l);
    }

    public void setLastEngineStatus(boolean isEngineOn) {
        put(mContext, KEY_ENGINE_ON, isEngineOn);
    }

    public boolean getLastEngineStatus() {
        return get(mContext, KEY_ENGINE_ON, false);
    }

    /**
     * Each coordinate gets its own apply. As floats, values near 37 degrees keep steps of about
     * 0.0000038 degrees.
     */
    public void setEldLatLng(double latitude, double longitude) {
        put(mContext, KEY_ELD_LATITUDE, (float) latitude);
        put(mContext, KEY_ELD_LONGITUDE, (float) longitude);
    }

    public double getEldLatitude() {
        return get(mContext, KEY_ELD_LATITUDE, 0.0f);
    }

    public double getEldLongitude() {
        return get(mContext, KEY_ELD_LONGITUDE, 0.0f);
    }

    public void setDataTransferMalfunctionSentDate(String sendDatatDate) {
        put(mContext, KEY_DATA_TRANSFER_MALFN_SENT_DATE, sendDatatDate);
    }

    /**
     * Returns an empty string, not null, until a sent date has been saved.
     */
    public String getDataTransferMalfunctionSentDate() {
        return get(mContext, KEY_DATA_TRANSFER_MALFN_SENT_DATE, "");
    }

    /**
     * Returns the toString() text written by setBTChannelType, or null. Converting it back to
     * EldChannelType is left to the caller.
     */
    public String getBTChanneltype() {
        return get(mContext, KEY_CHANNEL_TYPE, (String) null);
    }

    /**
     * Stores the channel's toString() text. A null channel removes the key.
     */
    public void setBTChannelType(EldChannelType mEldChannelType) {
        put(mContext, KEY_CHANNEL_TYPE, mEldChannelType != null ? mEldChannelType.toString() : null);

    }

    public void setESN(String esn) {
        put(mContext, KEY_ESN, esn);
    }

    public String getESN() {
        return get(mContext, KEY_ESN, (String) null);
    }

    /**
     * Wipes every key in the file, including terms acceptance, driver and vehicle IDs and the
     * postponed document IDs. Afterwards each getter returns its default; for example,
     * isAnyLogPendingUpload becomes true again.
     */
    public void clearPrefs() {
        getEditor(mContext).clear().apply();
    }

    public void setTerminalAddress(String terminalAddress) {
        put(mContext, KEY_TERMINAL_ADDRESS, terminalAddress);
    }

    public String getTerminalAddress() {
        return get(mContext, KEY_TERMINAL_ADDRESS, "");
    }

    public boolean isCycleChanged() {
        return get(mContext, KEY_CYCLE_CHANGED, false);
    }

    public void setCycleChanged(boolean isChanged) {
        put(mContext, KEY_CYCLE_CHANGED, isChanged);
    }

    /**
     * Stored as a float, separate from KEY_LAST_ODOMETER. It follows the same rounding as
     * setLastOdometer.
     */
    public void setLastOdometerFromCoordinates(double odometer) {
        put(mContext, LAST_ODOMETER_FROM_COORDINATES, (float) odometer);
    }

    public double getLastOdometerFromCoordinates() {
        return get(mContext, LAST_ODOMETER_FROM_COORDINATES, 0.0f);
    }

    public void setTerminalZipCode(String terminalAddress) {
        put(mContext, KEY_TERMINAL_ZIP_CODE, terminalAddress);
    }

    public void setCompanyZipCode(String terminalAddress) {
        put(mContext, KEY_COMPANY_ZIP_CODE, terminalAddress);
    }

    public String getCompanyZipCode() {
        return get(mContext, KEY_COMPANY_ZIP_CODE, "");
    }

    public String getTerminalZipCode() {
        return get(mContext, KEY_TERMINAL_ZIP_CODE, "");
    }

    public void setSerialNumber(String serialNumber) {
        put(mContext, KEY_SERIAL_NUMBER, serialNumber);
    }

    public String getSerialNumber() {
        return get(mContext, KEY_SERIAL_NUMBER, "");
    }

    /**
     * The flag stays set until it is written false or the prefs are cleared. shouldResetYardMoves
     * reads it with false as the default.
     */
    public void setShouldResetYardMoves(boolean shouldReset) {
        put(mContext, KEY_SHOULD_RESET_YM, shouldReset);
    }

    public boolean shouldResetYardMoves() {
        return get(mContext, KEY_SHOULD_RESET_YM, false);
    }

    /**
     * Also written by setupTimeZoneFromUser. The getter returns an empty string when no zone has
     * been stored.
     */
    public void setCurrentUserTimeZone(String timeZone) {
        put(mContext, KEY_CURRENT_TIMEZONE, timeZone);
    }

    public String getCurrentUserTimeZone() {
        return get(mContext, KEY_CURRENT_TIMEZONE, "");
    }

    public void setLatestTimezone(String timeZone) {
        put(mContext, KEY_LATEST_TIMEZONE, timeZone);
    }

    public String getLatestTimezone() {
        return get(mContext, KEY_LATEST_TIMEZONE, "");
    }

    /**
     * Stored independently of the other time zone keys. Nothing in this class copies it to
     * KEY_TIMEZONE or KEY_CURRENT_TIMEZONE.
     */
    public void setCompanyTimeZone(String timeZone){

        put(mContext, KEY_COMPANY_TIMEZONE, timeZone);
    }

    public String getCompanyTimezone(){

        return get(mContext, KEY_COMPANY_TIMEZONE, "");
    }

    public void setExistingTimeZone(String timeZone) {
        put(mContext, KEY_EXISTING_TIMEZONE, timeZone);
    }

    public String getExistingTimeZone() {
        return get(mContext, KEY_EXISTING_TIMEZONE, "");
    }

    public void setExistingTerminalAddress(String existingAddress) {
        put(mContext, KEY_EXISTING_TERMINAL_ADDRESS, existingAddress);
    }

    public String getExistingTerminalAddress() {
        return get(mContext, KEY_EXISTING_TERMINAL_ADDRESS, "");
    }

    public void setPushInstanceId(String pushInstanceId) {
        put(mContext, KEY_PUSH_NOTIFICATION_ID, pushInstanceId);
    }

    public String getPushInstanceId() {
        return get(mContext, KEY_PUSH_NOTIFICATION_ID, "");
    }

    /**
     * Stored as the unit's string value, so distanceUnit must be non-null. The getter converts it
     * back with DistanceUnit.fromString, using MILES's value as the default.
     */
    public void setDistanceUnit(DistanceUnit distanceUnit) {
        put(mContext, KEY_DISTANCE_UNIT, distanceUnit.getValue());
    }

    public DistanceUnit getDistanceUnit() {
        return DistanceUnit.fromString(get(mContext, KEY_DISTANCE_UNIT, DistanceUnit.MILES.getValue()));
    }

    /**
     * Returns 0 until a hardware version is written. The software version key follows the same
     * rule.
     */
    public void setSimmaHardwareVersion(int simmaHardwareVersion) {
        put(mContext, KEY_SIMMA_HARDWARE_VERSION, simmaHardwareVersion);
    }

    public int getSimmaHardwareVersion() {
        return get(mContext, KEY_SIMMA_HARDWARE_VERSION, 0);
    }

    public void setSimmaSoftwareVersion(int simmaSoftwareVersion) {
        put(mContext, KEY_SIMMA_SOFTWARE_VERSION, simmaSoftwareVersion);
    }

    public int getSimmaSoftwareVersion() {
        return get(mContext, KEY_SIMMA_SOFTWARE_VERSION, 0);
    }


    public void setSimmaVersionCheckNeeded(boolean isSimmaVersionCheckNeeded) {
        put(mContext, KEY_SIMMA_VERSION_CHECK_NEEDED, isSimmaVersionCheckNeeded);
    }

    public boolean getSimmaVersionCheckNeeded() {
        return get(mContext, KEY_SIMMA_VERSION_CHECK_NEEDED, false);
    }

    public void setIsAdverseDrivingConditionEnabled(boolean enabled) {
        put(mContext, KEY_ADVERSE_DRIVING_CONDITION, enabled);
    }

    public boolean isAdverseDrivingConditionEnabled() {
        return get(mContext, KEY_ADVERSE_DRIVING_CONDITION, false);
    }

    public void setLastCheckLoadTime(String loadTime) {
        put(mContext, KEY_LAST_CHECK_LOAD_TIME, loadTime);
    }

    public String getLastCheckLoadTime() {
        return get(mContext, KEY_LAST_CHECK_LOAD_TIME, "");
    }

    /**
     * Logs every change at info level before saving it.
     */
    public void setIsCheckLoadAlertEnabled(boolean enabled) {
        Log.i("CHECK_LOAD", "Is Check Load Alert Enabled -->" + enabled);
        put(mContext, KEY_CHECK_LOAD_ALERT, enabled);
    }

    public boolean isCheckLoadAlertEnabled() {
        return get(mContext, KEY_CHECK_LOAD_ALERT, false);
    }

    public void setIsNonDotTripEnabled(boolean enabled) {
        put(mContext, KEY_NON_DOT_TRIP_ENABLED, enabled);
    }

    public boolean isNonDotTripEnabled() {
        return get(mContext, KEY_NON_DOT_TRIP_ENABLED, false);
    }

    /**
     * Stored as the int from VehicleState.getValue(). With nothing saved, 1 is passed to
     * getVehicleState.
     */
    public VehicleState getLastVehicleState() {
        return VehicleState.getVehicleState(get(mContext, KEY_LAST_VEHICLE_STATE, 1));
    }

    /**
     * Calls getValue() on the argument, so vehicleState must not be null.
     */
    public void setLastVehicleState(VehicleState vehicleState) {
        put(mContext, KEY_LAST_VEHICLE_STATE, vehicleState.getValue());
    }

    public void setIsNonDotTripAdminEnabled(boolean enabled) {
        put(mContext, KEY_NON_DOT_TRIP_ADMIN_ENABLED, enabled);
    }

    public boolean isNonDotTripAdminEnabled() {
        return get(mContext, KEY_NON_DOT_TRIP_ADMIN_ENABLED, false);
    }

    public void setIsELDEditEnabled(boolean enabled) {
        put(mContext, KEY_ELD_EVENT_EDIT, enabled);
    }

    public boolean isELDEditEnabled() {
        return get(mContext, KEY_ELD_EVENT_EDIT, false);
    }

    public void setSimmaFirmwareUpgradeNeeded(boolean isFirmwareUpgradeNeeded) {
        put(mContext, KEY_IS_SIMMA_FIRMWARE_UPGRADE_NEEDED, isFirmwareUpgradeNeeded);
    }

    public boolean isSimmaFirmwareUpgradeNeeded() {
        return get(mContext, KEY_IS_SIMMA_FIRMWARE_UPGRADE_NEEDED, false);
    }

    /**
     * Returns early when the Context is null, because put would dereference it.
     */
    public void setLastRatedVersion(String appVersion) {
        if (mContext == null) return;
        put(mContext, KEY_LAST_RATED_VERSION, appVersion);
    }

    public String getLastRatedVersion() {
        return get(mContext, KEY_LAST_RATED_VERSION, "");
    }

    /**
     * The time is stored as raw text. The getter returns an empty string until it is set.
     */
    public void setLastRatedTime(String startDate) {
        put(mContext, KEY_LAST_RATED_TIME, startDate);
    }

    public String getLastRatedTime() {
        return get(mContext, KEY_LAST_RATED_TIME, "");
    }

    /**
     * Has the same null-Context guard as setLastRatedVersion. The flag reads false until set.
     */
    public void setAppRatingDismissed(boolean isDismissed) {
        if (mContext == null) return;
        put(mContext, KEY_IS_APP_RATING_DIMISSED, isDismissed);
    }

    public boolean isAppRatingDismissed() {
        return get(mContext, KEY_IS_APP_RATING_DIMISSED, false);
    }

    public boolean isPartsInventoryEnabled() {
        return get(mContext, KEY_PARTS_INVENTORY_ENABLED, false);
    }

    public void setPartsInventoryEnabled(boolean enabled) {
        put(mContext, KEY_PARTS_INVENTORY_ENABLED, enabled);
    }

    /**
     * The int is saved without a range check and mapped back through MapMode.getModeByOrdinal,
     * with 0 as the default.
     */
    public void setMapMode(int mode) {
        put(mContext, KEY_MAP_MODE, mode);
    }

    public MapMode getMapMode() {
        return MapMode.getModeByOrdinal(get(mContext, KEY_MAP_MODE, 0));
    }

    public void setMapHidden(boolean hidden) { put(mContext, KEY_IS_MAP_HIDDEN, hidden); }

    public boolean isMapHidden() {
        return get(mContext, KEY_IS_MAP_HIDDEN, false);
    }

    public String getNewPlaystoreLink() {
        return get(mContext, KEY_NEW_PLAYSTORE_LINK,(String) null);
    }

    /**
     * A null link removes the key, so getNewPlaystoreLink returns null again.
     */
    public void setNewPlaystoreLink(String link) {
        put(mContext, KEY_NEW_PLAYSTORE_LINK, link != null ? link.toString() : null);
    }

    public void setIsAGExemptionEnabled(boolean enabled) {
        put(mContext, KEY_IS_AG_EXEMPTION,enabled);
    }

    public boolean isAGExemptionEnabled() {
        return get(mContext, KEY_IS_AG_EXEMPTION, false);
    }

    public void setShowRatePopup(boolean canShow) { put(mContext, KEY_SHOW_RATE_POP_UP,canShow);
    }

    public boolean canShowRatePopup() {
        return get(mContext, KEY_SHOW_RATE_POP_UP, false);
    }

    public void setIsOWEnabled(boolean enabled) {
        put(mContext, KEY_IS_OW_ENABLED,enabled);
    }

    public boolean isOWEnabled() {
        return get(mContext, KEY_IS_OW_ENABLED, false);
    }

    public void setShowTransitionPopup(boolean canShow) { put(mContext, KEY_SHOW_TRANSITION_POP_UP,canShow);
    }

    public boolean canShowTransitionPopup() {
        return get(mContext, KEY_SHOW_TRANSITION_POP_UP, false);
    }

    public String getTransitionMessage() {
        return get(mContext, KEY_TRANSITION_MESSAGE,(String) null);
    }

    /**
     * A null message removes the key, so getTransitionMessage then returns null.
     */
    public void setTransitionMessage(String message) {
        put(mContext, KEY_TRANSITION_MESSAGE, message != null ? message.toString() : null);
    }

    /**
     * Reads the comma-joined list of rules. If the list is empty, it returns every CycleRule and
     * also calls setAllCycleRulesForUser, which overwrites the default cycle rule, the vehicle
     * types, the default vehicle type and the exceptions. Example: the first call after clearPrefs
     * restores all three lists, and getLastCycleType's second tier becomes the first rule.
     */
    public List<String> getAvailableCycleRules() {
        String availableCycleRules = get(mContext, KEY_AVAILABLE_CYCLE_RULES, "");
        List<String> availableCycleRulesList = null;
        if (availableCycleRules != null && !"".equals(availableCycleRules)) {
            String[] availableCycleRulesStrings = availableCycleRules.split(",");
            // Copied into an ArrayList so the caller can change the returned list. The list from
            // Arrays.asList has a fixed size.
            availableCycleRulesList = new ArrayList<>(Arrays.asList(availableCycleRulesStrings));
        }
        if(availableCycleRulesList == null || availableCycleRulesList.isEmpty()){
            availableCycleRulesList = CycleRule.getAllCycleRules();
            setAllCycleRulesForUser();
        }
        return availableCycleRulesList;
    }

    /**
     * Null or empty input leaves the stored value untouched, so this method cannot clear the list.
     * Elements are joined with commas, so an element that contains a comma reads back as two.
     */
    public void setAvailableCycleRules(List<String> availableCycleRules) {
        if(availableCycleRules == null || availableCycleRules.isEmpty() || availableCycleRules.toArray() == null) return;
        String availableCycleRulesString = TextUtils.join(",", availableCycleRules.toArray());
        put(mContext, KEY_AVAILABLE_CYCLE_RULES, availableCycleRulesString);
    }

    /**
     * Resets all three lists to their full sets and both defaults to the first entry of each. The
     * get(0) calls require CycleRule.getAllCycleRules() and VehicleType.getAllVehicleTypes() to be
     * non-empty.
     */
    public void setAllCycleRulesForUser() {
        List<String> allCycleRules = CycleRule.getAllCycleRules();
        List<String> allVehicleTypes = VehicleType.getAllVehicleTypes();
        List<String> allExceptions = ExceptionTypes.getAllCycleRules();
        setAvailableCycleRules(allCycleRules);
        setDefaultCycleRule(allCycleRules.get(0));
        setAvailableVehicleTypes(allVehicleTypes);
        setDefaultVehicleType(allVehicleTypes.get(0));
        setAvailableExceptions(allExceptions);
    }

    /**
     * Has no fallback, unlike getAvailableCycleRules. With nothing stored it returns an empty
     * mutable list. Otherwise it returns a fixed-size Arrays.asList view whose add and remove
     * throw UnsupportedOperationException.
     */
    public List<String> getAvailableExceptions() {
        String availableExceptions = get(mContext, KEY_AVAILABLE_EXCEPTIONS, "");
        List<String> availableExceptionsList = new ArrayList<>();
        if (availableExceptions != null && !"".equals(availableExceptions)) {
            String[] exceptions = availableExceptions.split(",");
            return Arrays.asList(exceptions);
        }
        return availableExceptionsList;
    }

    public void setAvailableExceptions(List<String> availableExceptions) {
        if(availableExceptions == null || availableExceptions.isEmpty() || availableExceptions.toArray() == null) return;
        String availableExceptionsString = TextUtils.join(",", availableExceptions.toArray());
        put(mContext, KEY_AVAILABLE_EXCEPTIONS, availableExceptionsString);
    }

    /**
     * Returns the same two kinds of list as getAvailableExceptions: an empty mutable list, or a
     * fixed-size view of the split string.
     */
    public List<String> getAvailableVehicleTypes() {
        String availableVehicleTypes = get(mContext, KEY_AVAILABLE_VEHICLE_TYPES, "");
        List<String> availableVehicleTypesList = new ArrayList<>();
        if (availableVehicleTypes != null && !"".equals(availableVehicleTypes)) {
        String[] vehicleTypes = availableVehicleTypes.split(",");
            return Arrays.asList(vehicleTypes);
        }
        return availableVehicleTypesList;
    }

    public void setAvailableVehicleTypes(List<String> availableVehicleTypes) {
        if(availableVehicleTypes == null || availableVehicleTypes.isEmpty() || availableVehicleTypes.toArray() == null) return;
        String availableVehicleTypesString = TextUtils.join(",", availableVehicleTypes.toArray());
        put(mContext, KEY_AVAILABLE_VEHICLE_TYPES, availableVehicleTypesString);
    }

    /**
     * Returns an empty string until setDefaultCycleRule or setAllCycleRulesForUser runs.
     * getLastCycleType passes this value to CycleRule.valueOf.
     */
    public String getDefaultCycleRule() {
        return get(mContext, KEY_DEFAULT_CYCLE_RULE, "");
    }

    public void setDefaultCycleRule(String defaultCycleRule) {
        put(mContext, KEY_DEFAULT_CYCLE_RULE, defaultCycleRule);
    }

    /**
     * Falls back to the name of the Property constant, which matches the fallback in
     * getLastVehicleType.
     */
    public String getDefaultVehicleType() {
        return get(mContext, KEY_DEFAULT_VEHICLE_TYPE, VehicleType.Property.name());
    }

    public void setDefaultVehicleType(String defaultVehicleType) {
        put(mContext, KEY_DEFAULT_VEHICLE_TYPE, defaultVehicleType);
    }

    /**
     * Stored as float with 0.0 as the default. The setter narrows a double in the same way as the
     * odometer setters.
     */
    public double getOBD2OdometerOffset() {
        return get(mContext, KEY_OBD2_ODOMETER_OFFSET, 0.0f);
    }

    public void setOBD2OdometerOffset(double odometerOffset) {
        put(mContext, KEY_OBD2_ODOMETER_OFFSET, (float) odometerOffset);
    }

    /**
     * Returns a boxed Boolean read through the boolean overload. setIsLoginFlow unboxes its
     * argument, so null must not be passed to it.
     */
    public Boolean getIsLoginFlow() {
        return get(mContext, KEY_IS_FROM_LOGIN, false);
    }

    public void setIsLoginFlow(Boolean isFlow) {
        put(mContext, KEY_IS_FROM_LOGIN,isFlow);
    }

    public void setDarkMode(int Darkmode) {
        put(mContext,KEY_DARK_MODE,Darkmode);
    }

    /**
     * Mapped back through DarkMode.getModeByOrdinal, with 1 as the default ordinal.
     */
    public DarkMode getDarkMode()
    {
       return DarkMode.getModeByOrdinal(get(mContext,KEY_DARK_MODE,1));
    }

    /**
     * Reads false until set. Only an explicit false or clearPrefs resets it.
     */
    public void setIsConnectionLogSyncInProgress(boolean inProgress) {
        put(mContext, KEY_IS_CONNECTION_LOG_SYNC_IN_PROGRESS, inProgress);
    }

    public boolean getIsConnectionLogSyncInProgress() {
        return get(mContext, KEY_IS_CONNECTION_LOG_SYNC_IN_PROGRESS, false);
    }

    public boolean getIsManualDrivingSwitchEnabled() {
        return get(mContext, KEY_IS_MANUAL_DRIVING_SWITCH_ENABLED, false);
    }

    public void setIsManualDrivingSwitchEnabled(boolean enabled) {
        put(mContext, KEY_IS_MANUAL_DRIVING_SWITCH_ENABLED, enabled);
    }

    public void setIsLastDocumentsSyncScheduled(boolean scheduled) {
        put(mContext, KEY_IS_LAST_DOCUMENTS_SYNC_SCHEDULED, scheduled);
    }

    public boolean isLastDocumentsSyncScheduled() {
        return get(mContext, KEY_IS_LAST_DOCUMENTS_SYNC_SCHEDULED, false);
    }

    /**
     * Stores the JSON text without checking it. getStates parses it later.
     */
    public void setStates(String value) {
        put(mContext, KEY_STATES, value);
    }

    /**
     * Parses the stored JSON into a map whose values are lists of JurisdictionItem, and returns
     * null when nothing is stored. The anonymous TypeToken subclass keeps the generic type, so
     * Gson builds JurisdictionItem objects instead of plain maps. Malformed text makes Gson throw
     * JsonSyntaxException to the caller.
     */
    public Map<String, List<JurisdictionItem>> getStates() {
        String states = get(mContext, KEY_STATES, "");
        Map<String, List<JurisdictionItem>> stateList = null;
        if (!"".equals(states)) {
            Type listType = new TypeToken<Map<String, List<JurisdictionItem>>>() {
            }.getType();
            stateList = new Gson().fromJson(states, listType);
        }
        return stateList;
    }

}
