/*
 * Stores and reads the chat access token, user id and user name in one private SharedPreferences
 * file, using the Context given to the constructor. The public getters and setters map each value
 * to its fixed key and delegate to the static put and get overloads, which look up the file
 * through getPrefs on every call.
 */
package com.jalviren.chat.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

// Shared preferences for the chat access token and the current user.
public class PrefrenceManager {
    private static final String PREF_TERMS = "com.jalviren.chat.PREFERENCE";
    private static final String KEY_ACCESS_TOKEN = "com.jalviren.chat.KEY_ACCESS_TOKEN";
    private static final String KEY_USER_ID = "com.jalviren.chat.KEY_USER_ID";
    private static final String KEY_USER_NAME = "com.jalviren.chat.KEY_USER_NAME";
    private Context mContext;

    public PrefrenceManager(Context context) {
        mContext = context;
    }

    private static void put(Context context, String key, String data) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a getter called right after a setter already sees the new value.
        getEditor(context).putString(key, data).apply();
    }

    private static void put(Context context, String key, Long data) {
        getEditor(context).putLong(key, data).apply();
    }

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPrefs(context).edit();
    }

    private static String get(Context context, String key, String defValue) {
        return getPrefs(context).getString(key, defValue);
    }

    private static Long get(Context context, String key, Long defVAlue) {
        return getPrefs(context).getLong(key, defVAlue);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREF_TERMS, Context.MODE_PRIVATE);
    }

    public void setAccessToken(String accessToken) {
        put(mContext, KEY_ACCESS_TOKEN, accessToken);
    }

    public String getAccessToken() {
        return get(mContext, KEY_ACCESS_TOKEN, "");
    }

    public void setCurrentUserId(long id) {
        put(mContext, KEY_USER_ID, id);
    }

    /**
     * Returns 0 when no id has been saved; the boxed Long default is unboxed for getLong.
     */
    public Long getUSerId() {
        return get(mContext, KEY_USER_ID, (long) 0);
    }

    public void setCurrentUserName(String userName) {
        put(mContext, KEY_USER_NAME, userName);
    }

    public String getUserName() {
        return get(mContext, KEY_USER_NAME, "");
    }
}
