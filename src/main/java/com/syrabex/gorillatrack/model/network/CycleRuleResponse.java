/*
 * Carries a default cycle rule and vehicle type plus lists of assigned cycle rules, exceptions and
 * vehicle types, exposed through getters only.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CycleRuleResponse {
    @SerializedName("defaultCycleRule")
    private String defaultCyclceRule;
    @SerializedName("defaultVehicleType")
    private String defaultVehicleType;
    @SerializedName("assignedCycleExceptions")
    private List<String> assignedCycleExceptions;
    /**
     * The key is singular, assignedVehicleType, while the field and getter are plural; the JSON
     * array still fills the list.
     */
    @SerializedName("assignedVehicleType")
    private List<String> assignedVehicleTypes;
    /**
     * Any list whose key is missing stays null, not empty, so callers must check before iterating.
     */
    @SerializedName("assignedCycleRules")
    private List<String> assignedCycleRules;

    public String getDefaultCyclceRule() {
        return defaultCyclceRule;
    }

    public String getDefaultVehicleType() {
        return defaultVehicleType;
    }

    public List<String> getAssignedCycleExceptions() {
        return assignedCycleExceptions;
    }

    public List<String> getAssignedVehicleTypes() {
        return assignedVehicleTypes;
    }

    public List<String> getAssignedCycleRules() {
        return assignedCycleRules;
    }
}
