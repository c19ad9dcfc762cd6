/*
 * Holds the feature flags of an account, one boolean per feature, keyed in JSON by short names
 * such as vna, gps, dot and mechanicLogin. An instance can be built directly with all ten flags or
 * read by Gson. Each flag has a plain getter and setter, and no flag depends on another.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class Subscriptions {
    /**
     * Gson uses the SerializedName value as the key, so renaming a field here leaves the wire
     * format unchanged, while editing the annotation string changes it.
     */
    @SerializedName("vna")
    private boolean vnaSupport;
    @SerializedName("gps")
    private boolean gpsTracking;
    @SerializedName("dailyLogs")
    private boolean dailyLogs;
    @SerializedName("dvir")
    private boolean dvirInspections;
    @SerializedName("dot")
    private boolean dotInspections;
    @SerializedName("accidents")
    private boolean accidents;
    @SerializedName("fuelTracker")
    private boolean fuelTracker;
    /**
     * Sent under the key policies, not the field name.
     */
    @SerializedName("policies")
    private boolean policiesAndProcedures;
    /**
     * Sent under the key mechanicLogin, so server payloads must use that key for this flag.
     */
    @SerializedName("mechanicLogin")
    private boolean mechanic;
    @SerializedName("dailyDocuments")
    private boolean dailyDocuments;

    /**
     * The parameters follow the field order. All ten are booleans, so passing two of them in
     * swapped positions still compiles without any warning. Callers must keep the order:
     * vnaSupport, gpsTracking, dailyLogs, dvirInspections, dotInspections, accidents, fuelTracker,
     * policiesAndProcedures, mechanic, dailyDocuments.
     */
    public Subscriptions(boolean vnaSupport, boolean gpsTracking, boolean dailyLogs, boolean dvirInspections,
                         boolean dotInspections, boolean accidents, boolean fuelTracker, boolean policiesAndProcedures,
                         boolean mechanic, boolean dailyDocuments) {
        this.vnaSupport = vnaSupport;
        this.gpsTracking = gpsTracking;
        this.dailyLogs = dailyLogs;
        this.dvirInspections = dvirInspections;
        this.dotInspections = dotInspections;
        this.accidents = accidents;
        this.fuelTracker = fuelTracker;
        this.policiesAndProcedures = policiesAndProcedures;
        this.mechanic = mechanic;
        this.dailyDocuments = dailyDocuments;
    }

    public boolean isVnaSupport() {
        return vnaSupport;
    }

    public void setVnaSupport(boolean vnaSupport) {
        this.vnaSupport = vnaSupport;
    }

    public boolean isGpsTracking() {
        return gpsTracking;
    }

    public void setGpsTracking(boolean gpsTracking) {
        this.gpsTracking = gpsTracking;
    }

    public boolean isDailyLogs() {
        return dailyLogs;
    }

    public void setDailyLogs(boolean dailyLogs) {
        this.dailyLogs = dailyLogs;
    }

    public boolean isDvirInspections() {
        return dvirInspections;
    }

    public void setDvirInspections(boolean dvirInspections) {
        this.dvirInspections = dvirInspections;
    }

    public boolean isDotInspections() {
        return dotInspections;
    }

    public void setDotInspections(boolean dotInspections) {
        this.dotInspections = dotInspections;
    }

    public boolean isAccidents() {
        return accidents;
    }

    public void setAccidents(boolean accidents) {
        this.accidents = accidents;
    }

    public boolean isFuelTracker() {
        return fuelTracker;
    }

    public void setFuelTracker(boolean fuelTracker) {
        this.fuelTracker = fuelTracker;
    }

    public boolean isPoliciesAndProcedures() {
        return policiesAndProcedures;
    }

    public void setPoliciesAndProcedures(boolean policiesAndProcedures) {
        this.policiesAndProcedures = policiesAndProcedures;
    }

    public boolean isMechanic() {
        return mechanic;
    }

    public void setMechanic(boolean mechanic) {
        this.mechanic = mechanic;
    }

    public boolean isDailyDocuments() {
        return dailyDocuments;
    }

    public void setDailyDocuments(boolean dailyDocuments) {
        this.dailyDocuments = dailyDocuments;
    }
}
