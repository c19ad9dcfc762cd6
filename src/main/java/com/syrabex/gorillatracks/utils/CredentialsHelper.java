/*
 * Caches a user's login, password, user id, login flag, driving-mode and dual-role flags, last
 * vehicle-apply marker and session token in fields, all loaded once from a single private
 * SharedPreferences file named after the class. Getters read only the cached fields. Each setter
 * first updates its field and then writes the same key back with an asynchronous apply(), so
 * memory and file agree for this instance. A new instance sees what earlier ones wrote, but
 * instances never see each other's changes after construction.
 */
package com.syrabex.gorillatracks.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.syrabex.gorillatrack.model.network.AuthToken;

import java.util.regex.Pattern;

public class CredentialsHelper {

    private static final Pattern PATTERN_EMAIL = Pattern
            .compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@"
                    + "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");

    private static final String KEY_USER_SESSION_TOKEN = "KEY_USER_SESSION_TOKEN";
    private final static String KEY_LOGIN = "login";
    private final static String KEY_PASSWORD = "password";
    private final static String KEY_USER_ID = "userId";
    private final static String KEY_LOGIN_STATE = "loginState";
    private final static String KEY_ID_DRIVING_MODE = "drivingMode";
    private final static String KEY_DUAL_ROLES = "dualRoles";
    private final static String KEY_LAST_APPLY = "lastVehicleApply";

    private String mLogin = "";
    private String mPassword = "";
    /**
     * Holds -1 when no id was ever stored, because the constructor reads it with that default.
     */
    private Long mUserId;
    private boolean mWasLogin;
    private boolean mDrivingMode;
    private boolean mDualRoles;
    private String mLastVehicleUserApply;
    private String mAuthToken;

    private final Context mContext;

    public CredentialsHelper(Context context) {
        mContext = context;

        SharedPreferences sharedPreferences = mContext.getSharedPreferences(CredentialsHelper.class.getName(), Context.MODE_PRIVATE);

        mLogin = sharedPreferences.getString(KEY_LOGIN, mLogin);
        mPassword = sharedPreferences.getString(KEY_PASSWORD, mPassword);
        // Missing keys fall back to these defaults, so a first run starts logged out, with user id
        // -1 and an empty login, password, apply marker and token.
        mUserId = sharedPreferences.getLong(KEY_USER_ID, -1);
        mWasLogin = sharedPreferences.getBoolean(KEY_LOGIN_STATE, false);
        mDrivingMode = sharedPreferences.getBoolean(KEY_ID_DRIVING_MODE, false);
        mDualRoles = sharedPreferences.getBoolean(KEY_DUAL_ROLES, false);
        mLastVehicleUserApply = sharedPreferences.getString(KEY_LAST_APPLY, "");
        mAuthToken = sharedPreferences.getString(KEY_USER_SESSION_TOKEN, "");
    }

    public String getLogin() {
        return mLogin;
    }

    public String getPassword() {
        return mPassword;
    }

    public Long getUserId() {
        return mUserId;
    }

    public boolean isWasLogin() {
        return mWasLogin;
    }

    /**
     * Replaces both cached values and persists them together in one edit.
     */
    public void saveNewCredentials(String login, String password) {
        mLogin = login;
        mPassword = password;

        mContext.getSharedPreferences(CredentialsHelper.class.getName(), Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LOGIN, mLogin)
                .putString(KEY_PASSWORD, mPassword)
                .apply();
    }

    /**
     * userId is unboxed by putLong, so it must be non-null; the two flags are read back by
     * isDrivingMode and isDualRoles.
     */
    public void setLastLoginPassedInfo(Long userId, boolean isDrivingMode, boolean isDualRoles) {
        mUserId = userId;
        mDrivingMode = isDrivingMode;
        mDualRoles = isDualRoles;

        mContext.getSharedPreferences(CredentialsHelper.class.getName(), Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_USER_ID, userId)
                .putBoolean(KEY_ID_DRIVING_MODE, isDrivingMode)
                .putBoolean(KEY_DUAL_ROLES, isDualRoles)
                .apply();
    }

    /**
     * Sets the flag reported by isWasLogin; markLogout clears it again.
     */
    public void markLoginPass() {
        mWasLogin = true;

        mContext.getSharedPreferences(CredentialsHelper.class.getName(), Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_LOGIN_STATE, true)
                .apply();
    }

    public void markLogout() {
        markLogout(true);
    }

    /**
     * Always clears the login flag and the vehicle-apply marker, so wasApply then returns false
     * for any ids, since the text it builds always contains '_'. With clearToken the token becomes
     * the one inside an AuthToken holding null, written by setAuthToken in its own edit before
     * this one. Login, password, user id and mode flags are left as they were.
     */
    public void markLogout(boolean clearToken) {
        mWasLogin = false;
        mLastVehicleUserApply = "";
        if (clearToken) {
            setAuthToken(new AuthToken(null));
        }

        mContext.getSharedPreferences(CredentialsHelper.class.getName(), Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_LOGIN_STATE, false)
                .putString(KEY_LAST_APPLY, mLastVehicleUserApply)
                .apply();
    }

    /**
     * Requires the whole string to match PATTERN_EMAIL, so a valid address with a trailing space
     * fails.
     */
    public static boolean checkLoginString(String login) {
        return PATTERN_EMAIL.matcher(login).matches();
    }

    public boolean isDrivingMode() {
        return mDrivingMode;
    }

    public boolean isDualRoles() {
        return mDualRoles;
    }

    /**
     * Encodes the pair as "userID_vehicleID", e.g. 5 and 12 give "5_12", and null ids appear as
     * "null"; wasApply rebuilds the same text to compare.
     */
    public void applyVehicleSign(Long userID, Long vehicleID) {
        mLastVehicleUserApply = "" + userID + "_" + vehicleID;
        mContext.getSharedPreferences(CredentialsHelper.class.getName(), Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LAST_APPLY, mLastVehicleUserApply)
                .apply();
    }

    /**
     * Stores the marker "0_0", so afterwards wasApply matches only ids 0 and 0, unlike markLogout,
     * which stores an empty marker.
     */
    public void resetApply() {
        applyVehicleSign(0l, 0l);
    }

    /**
     * After applyVehicleSign(5L, 12L), wasApply(5L, 12L) is true and wasApply(5L, 13L) is false.
     */
    public boolean wasApply(Long userID, Long vehicleID) {
        return ("" + userID + "_" + vehicleID).equals(mLastVehicleUserApply);
    }

    public String getAuthToken() {
        return mAuthToken;
    }

    /**
     * Reads the public mToken field, so authToken must be non-null; a null mToken makes
     * getAuthToken return null on this instance.
     */
    public void setAuthToken(AuthToken authToken) {
        mAuthToken = authToken.mToken;

        mContext.getSharedPreferences(CredentialsHelper.class.getName(), Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_USER_SESSION_TOKEN, getAuthToken())
                .apply();
    }
}
