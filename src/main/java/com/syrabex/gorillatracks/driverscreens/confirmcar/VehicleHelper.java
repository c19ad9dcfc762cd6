/*
 * Records a chosen vehicle in today's daily log. It proceeds only when the current user already
 * has a vehicle and a log exists for today. It copies the vehicle's device type into the log,
 * merges the vehicle's id and name into the log's comma-separated id and name lists, then saves
 * and reloads the log. SQL errors are printed and swallowed, so callers get no failure signal.
 */
package com.syrabex.gorillatracks.driverscreens.confirmcar;

import com.syrabex.gorillatrack.model.database.DailyLog;
import com.syrabex.gorillatrack.model.network.Vehicle;
import com.syrabex.gorillatracks.services.database.DatabaseProvider;
import com.syrabex.gorillatracks.services.rules.RulesHolder;

import java.sql.SQLException;

public class VehicleHelper {
    public static void updateVehicleIdInLog(Vehicle vehicle) {
        try {
            // Returns without writing anything when the current user has no vehicle, even if a
            // vehicle argument was passed.
            if (RulesHolder.getInstance().getCurrentUser().getVehicle() == null) {
                return;
            }
            Long id = vehicle.getId();
            String vehicleName = vehicle.getName();

            DailyLog dailyLog = RulesHolder.getInstance().getDailyLogForToday();

            if (dailyLog == null) {
                return;
            }
            updateDeviceTypeInDailyLog(dailyLog, vehicle);
            String vehicleIds = dailyLog.getmVehicleIds();
            String vehiclesList = dailyLog.getmVehiclesList();
            // These come from the log's single vehicle field. They are used only when the
            // comma-separated id list is still empty.
            Long logVehicleId = dailyLog.getVehicle() != null ? dailyLog.getVehicle().getId() : null;
            String logVehicleName = dailyLog.getVehicle() != null ? dailyLog.getVehicle().getName() : null;
            // With existing ids "7,3" and id 5, ids become "5,7,3" and names get the new name
            // prepended the same way. If 7 were passed, both lists stay unchanged.
            if (vehicleIds != null && !"".equalsIgnoreCase(vehicleIds)) {
                if (!alreadyLogHasVehicle(id, vehicleIds)) {
                    vehicleIds = id + "," + vehicleIds;
                    vehiclesList = vehicleName + "," + vehiclesList;
                }
            } else {
                // With an empty list but log vehicle 3 and id 5, the result is "5,3". With no log
                // vehicle, or the same id, the result is just "5".
                if (logVehicleId != null && !logVehicleId.equals(id)) {
                    vehicleIds = id + "," + logVehicleId;
                    vehiclesList = vehicleName + "," + logVehicleName;
                } else {
                    vehicleIds = String.valueOf(id);
                    vehiclesList = vehicleName;
                }
            }
            dailyLog.setmVehicleIds(vehicleIds);
            dailyLog.setmVehiclesList(vehiclesList);
            dailyLog.setVehicleName(vehicle.getName());
            // The log's vehicle is set to the current user's vehicle, which is not necessarily the
            // vehicle argument.
            dailyLog.setVehicle(RulesHolder.getInstance().getCurrentUser().getVehicle());
            DatabaseProvider.getInstance().getDailyLogDao().createOrUpdate(dailyLog);
            // Reloads the row after saving, so the in-memory log matches what the database holds.
            DatabaseProvider.getInstance().getDailyLogDao().refresh(dailyLog);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private static void updateDeviceTypeInDailyLog(DailyLog dailyLog, Vehicle vehicle) {
        // Once a log is marked AOBRD or ELD it keeps that type. Any other value, including null,
        // is replaced by the vehicle's type.
        if (!"AOBRD".equals(dailyLog.getDeviceType()) && !"ELD".equals(dailyLog.getDeviceType())) {
            dailyLog.setDeviceType(vehicle.getDeviceType());
        }
    }

    private static boolean alreadyLogHasVehicle(Long id, String vehicleIds) {
        // Matching is on whole tokens, so id 5 does not match "15,25", and a token with spaces
        // such as " 5" does not match either.
        String[] split = vehicleIds.split(",");
        String toFind = String.valueOf(id);
        for (String anIdFromLog: split) {
            if(anIdFromLog.equals(toFind)) {
                return true;
            }
        }
        return false;
    }
}
