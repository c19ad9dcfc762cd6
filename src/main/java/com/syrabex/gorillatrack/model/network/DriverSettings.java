/*
 * Builds the list of key/value driver settings sent to the server. The constructor turns its typed
 * arguments into strings and adds six DriverSettingEntry objects in a fixed order: cycle rule,
 * exception types, vehicle rule, distance unit, map mode and dark mode. Exception types are joined
 * into one comma-separated string.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;
import com.syrabex.gorillatrack.model.database.CycleRule;

import java.util.ArrayList;
import java.util.List;

public class DriverSettings {

    public static final String SETTING_KEY_CYCLE_RULE = "SETTING_KEY_CYCLE_RULE";
    public static final String SETTING_KEY_EXCEPTION_TYPES = "SETTING_KEY_EXCEPTION_TYPES";
    public static final String SETTING_KEY_EXCEPTION_TYPES_DELIMITER = ",";
    public static final String SETTING_KEY_VEHICLE_RULE = "SETTING_KEY_VEHICLE_RULE";
    /**
     * The wire key is "SETTING_KM_OR_MILE", not the constant's name.
     */
    public static final String SETTING_KEY_DISTANCE_UNIT = "SETTING_KM_OR_MILE";
    public static final String SETTING_MAP_MODE = "SETTING_MAP_MODE";
    public static final String SETTING_KEY_DARK_MODE = "SETTING_KEY_DARK_MODE";

    public List<DriverSettingEntry> mDriverSettingsEntryList;

    public DriverSettings(CycleRule driverRule, String[] exceptionTypes, String vehicleRule,
                          String distanceUnit, int mapMode, int darkMode) {

        // The initial capacity of 4 is a sizing hint only; the list grows to hold all six entries.
        mDriverSettingsEntryList = new ArrayList<>(4);

        // driverRule must be non-null, since its enum name() is stored as the value.
        mDriverSettingsEntryList.add(new DriverSettingEntry(SETTING_KEY_CYCLE_RULE, driverRule.name()));
        mDriverSettingsEntryList.add(new DriverSettingEntry(SETTING_KEY_EXCEPTION_TYPES, arrayToString(exceptionTypes)));
        mDriverSettingsEntryList.add(new DriverSettingEntry(SETTING_KEY_VEHICLE_RULE, vehicleRule));
        mDriverSettingsEntryList.add(new DriverSettingEntry(SETTING_KEY_DISTANCE_UNIT, distanceUnit));
        // Ints become decimal strings; for example mapMode 2 gives "2".
        mDriverSettingsEntryList.add(new DriverSettingEntry(SETTING_MAP_MODE, String.valueOf(mapMode)));
        mDriverSettingsEntryList.add(new DriverSettingEntry(SETTING_KEY_DARK_MODE, String.valueOf(darkMode)));
    }

    /**
     * Joins the types with the delimiter by appending each one followed by a comma, then cutting
     * the last character. For example {"A","B"} builds "A,B," and returns "A,B". A null or empty
     * array returns null, so the entry's value is null. The early return also prevents a substring
     * end of -1 on an empty builder.
     */
    private String arrayToString(String[] exceptionTypes) {

        if (exceptionTypes == null || exceptionTypes.length == 0) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (String s : exceptionTypes) {
            builder.append(s).append(SETTING_KEY_EXCEPTION_TYPES_DELIMITER);
        }
        return builder.substring(0, builder.length() - 1);
    }

    /**
     * One serialized setting: a "key" string and its "value" string, which may be null.
     */
    public static class DriverSettingEntry {
        @SerializedName("key")
        public String key;

        @SerializedName("value")
        public String value;

        public DriverSettingEntry(String key, String value) {
            setKey(key);
            setValue(value);
        }

        public void setKey(String key) {
            this.key = key;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }
}
