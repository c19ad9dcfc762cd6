/*
 * Copies the latest ELD readings and context onto log records. Each overload reads the last
 * EldData from EldService and treats -1 odometer or engine hours as absent, leaving the record's
 * field untouched. Event records (DailyLogValue) also get the current position, driver state,
 * today's vehicle id and the last ELD status. The intermediate variant does this without the
 * ELD-enabled check and takes the driver state from the caller.
 */
package com.syrabex.gorillatracks.services.eld;

import android.content.Context;
import android.location.Location;

import com.syrabex.gorillatrack.model.database.DailyLogEntry;
import com.syrabex.gorillatrack.model.database.DailyLogNote;
import com.syrabex.gorillatrack.model.database.DailyLogValue;
import com.syrabex.gorillatrack.model.database.DriverState;
import com.syrabex.gorillatrack.model.eld.EldData;
import com.syrabex.gorillatracks.services.DoublesHelper;
import com.syrabex.gorillatracks.services.position.PositionTrackerService;
import com.syrabex.gorillatracks.services.rules.PreferencesHelper;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.hodinv.eldlib.channel.ConnectionLog;

import java.sql.SQLException;
import java.text.DecimalFormat;

public class EldMetaInfoSetter {
    /**
     * Acts only when ELD or AOBRD mode is enabled in preferences and a last reading exists;
     * otherwise the note keeps its values.
     */
    public static void setMetaInfo(Context context, DailyLogNote note) {
        if (context == null) return;
        PreferencesHelper helper = new PreferencesHelper(context);
        if (helper.getUseEld() || helper.getIsAOBRD()) {
            EldData data = EldService.getLastData(context);
            if (data != null) {
                if (data.getOdometer() != -1) {
                    note.setOdometer(data.getOdometer());
                }
                if (data.getEngineHours() != -1) {
                    note.setEngineHours(data.getEngineHours());
                }
            }
        }
    }

    public static void setMetaInfo(Context context, DailyLogValue eventLog) {
        if (context == null) return;
        PreferencesHelper helper = new PreferencesHelper(context);
        if (helper.getUseEld() || helper.getIsAOBRD()) {
            EldData data = EldService.getLastData(context);
            if (data != null) {
                if (data.getOdometer() != -1) {
                    eventLog.setOdometer(data.getOdometer());
                }
                if (data.getEngineHours() != -1) {
                    eventLog.setEngineHours(data.getEngineHours());
                }

                // Read once so both precision branches see the same location; with no fix the
                // coordinates stay unset.
                Location location = PositionTrackerService.sCurrentLocation;
                if (location != null && !RulesHolder.getInstance().getPC()) {
                    eventLog.setLocationLatNew(location.getLatitude());
                    eventLog.setLocationLongNew(location.getLongitude());
                }
                // Under personal conveyance the coordinates are cut to at most one fractional
                // digit by formatting with the "#.#" pattern and parsing the result back.
                if (location != null && RulesHolder.getInstance().getPC()) {
                    DecimalFormat decimalFormat = com.syrabex.gorillatracks.services.DoublesHelper.getDecimalFormatter("#.#");
                    eventLog.setLocationLatNew(Double.parseDouble(decimalFormat.format(location.getLatitude())));
                    eventLog.setLocationLongNew(Double.parseDouble(decimalFormat.format(location.getLongitude())));
                }

                eventLog.setDriverState(RulesHolder.getInstance().getCurrentState().getNetworkName());
                // A missing daily log or vehicle surfaces as a NullPointerException and is logged.
                // Either failure leaves the vehicle id unset while the rest of the record is still
                // filled.
                try {
                    eventLog.setVehicleId(RulesHolder.getInstance().getDailyLogForToday().getVehicle().getId());
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (NullPointerException ex) {
                    ConnectionLog.d("error",
                                    String.format("EldMetaInfoSetter, %s", ex.getLocalizedMessage()));
                }
                eventLog.setEldState(EldService.getLastStatus(context).name());
            }
        }

    }

    /**
     * Unlike setMetaInfo, this runs regardless of the ELD or AOBRD preferences. It sets location,
     * the given state and the vehicle id even without ELD data, and adds odometer, engine hours
     * and ELD status only when a last reading exists.
     */
    public static void setIntermediateMetaInfo(Context context, DailyLogValue eventLog, DriverState driverState) {
        if(context == null) {
            ConnectionLog.d("Intermediate log data", "Couldn't set meta info; context is null");
            return;
        }

        Location location = PositionTrackerService.sCurrentLocation;
        if (location != null && !RulesHolder.getInstance().getPC()) {
            eventLog.setLocationLatNew(location.getLatitude());
            eventLog.setLocationLongNew(location.getLongitude());
        }
        if (location != null && RulesHolder.getInstance().getPC()) {
            DecimalFormat decimalFormat = com.syrabex.gorillatracks.services.DoublesHelper.getDecimalFormatter("#.#");
            eventLog.setLocationLatNew(Double.parseDouble(decimalFormat.format(location.getLatitude())));
            eventLog.setLocationLongNew(Double.parseDouble(decimalFormat.format(location.getLongitude())));
        }

        eventLog.setDriverState(driverState.getNetworkName());
        try {
            eventLog.setVehicleId(RulesHolder.getInstance().getDailyLogForToday().getVehicle().getId());
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (NullPointerException ex) {
            ConnectionLog.d("error",
                            String.format("EldMetaInfoSetter, %s", ex.getLocalizedMessage()));
        }

        EldData data = EldService.getLastData(context);
        if (data != null) {
            if (data.getOdometer() != -1) {
                eventLog.setOdometer(data.getOdometer());
            }
            if (data.getEngineHours() != -1) {
                eventLog.setEngineHours(data.getEngineHours());
            }
            eventLog.setEldState(EldService.getLastStatus(context).name());
        }

    }

    /**
     * A valid engine-hours reading sets both the start and end engine-hours fields to the same
     * value.
     */
    public static void setMetaInfo(Context context, DailyLogEntry entry) {
        if (context == null) return;
        PreferencesHelper helper = new PreferencesHelper(context);
        if (helper.getUseEld() || helper.getIsAOBRD()) {
            EldData data = EldService.getLastData(context);
            if (data != null) {
                if (data.getOdometer() != -1) {
                    entry.setOdometer(data.getOdometer());
                }
                if (data.getEngineHours() != -1) {
                    entry.setEngineHours(data.getEngineHours());
                    entry.setmEndEngineHours(data.getEngineHours());
                }
            }
        }
    }
}
