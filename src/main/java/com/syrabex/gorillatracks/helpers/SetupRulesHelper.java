/*
 * Helpers for the rules settings screen: look up a value in a string array, build a
 * comma-separated label list for selected exceptions, and save the chosen settings. saveSettings
 * writes to preferences first, then uploads the settings, then updates the shared RulesHolder
 * singleton.
 */
package com.syrabex.gorillatracks.helpers;

import android.content.Context;

import com.app.fleetlocate.R;
import com.syrabex.gorillatrack.model.database.CycleRule;
import com.syrabex.gorillatrack.model.database.DarkMode;
import com.syrabex.gorillatrack.model.database.MapMode;
import com.syrabex.gorillatracks.services.SyncHelper;
import com.syrabex.gorillatracks.services.rules.DistanceUnit;
import com.syrabex.gorillatracks.services.rules.ExceptionTypes;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.VehicleType;

import java.util.EnumSet;

public class SetupRulesHelper {
    /**
     * Returns the first matching index, or 0 when nothing matches, so a miss looks the same as a
     * match at index 0.
     */
    public static int searchIn(String value, String[] strings) {
        for (int i = 0; i < strings.length; i++) {
            if (strings[i].equals(value)) {
                return i;
            }
        }

        return 0;
    }

    public static boolean contains(String search, String[] strings) {

        for (String s : strings) {
            if (s.equals(search)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Labels are taken from exceptions_labels by enum ordinal, so the array order must follow
     * ExceptionTypes. EnumSet iterates in ordinal order, so two labels "A" and "B" build "A, B, ",
     * which is trimmed to "A, B". A null context or resources gives an empty string.
     */
    public static String setExceptionText(EnumSet<ExceptionTypes> exceptions, Context context) {
        StringBuilder sb = new StringBuilder();

        if (context != null) {
            if (context.getResources() != null) {
                for (ExceptionTypes exceptionTypes : exceptions) {
                    int index = exceptionTypes.ordinal();
                    sb.append(context.getResources().getStringArray(R.array.exceptions_labels)[index]);
                    sb.append(", ");
                }
            }
        }

        String allResult = sb.toString();

        if (allResult.length() > 2)
            return allResult.substring(0, allResult.length() - 2);

        return allResult;
    }

    /**
     * Map and dark modes are stored only as ordinals in preferences, while cycle, exceptions and
     * vehicle type are also pushed into RulesHolder after the upload call.
     */
    public static void saveSettings(EnumSet<ExceptionTypes> exceptions, CycleRule cycle,
                                    VehicleType vehicle, DistanceUnit distanceUnit, MapMode mapMode,
                                    Context context, DarkMode darkMode) {
        PreferencesHelper helper = new PreferencesHelper(context);
        helper.setLastCycleType(cycle);
        helper.setLastExceptions(exceptions);
        helper.setLastVehicleType(vehicle);
        helper.setDistanceUnit(distanceUnit);
        helper.setMapMode(mapMode.ordinal());
        helper.setDarkMode(darkMode.ordinal());
        SyncHelper.uploadSettings(context);
        RulesHolder.getInstance().setCycleType(cycle);
        RulesHolder.getInstance().setExceptionTypes(exceptions);
        RulesHolder.getInstance().setVehicleType(vehicle);
    }
}
