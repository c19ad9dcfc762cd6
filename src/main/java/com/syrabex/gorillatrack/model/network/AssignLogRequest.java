/*
 * Builds a daily-log request body from a DailyLog. setLog copies almost every log field across in
 * one call, and the individual setters let callers fill or override single values. The driver id
 * is not taken from the log, so it has to be set with setDriverId, and three fields carry explicit
 * JSON keys through @SerializedName.
 */
package com.syrabex.gorillatrack.model.network;

import com.google.gson.annotations.SerializedName;

public class AssignLogRequest {
    private String notes;
    private String shippingDocs;
    private String codriverLastName;
    private String codriverFirstName;
    private String toLocation;
    private String annotation;
    private String carrierName;
    private String fromLocation;
    private String vehilceName;
    private String day;
    private String mainOffice;
    private String terminal;
    private String eldAuthValue;
    private String driverName;
    private String timeZone;
    private Double distance;
    private String trailerName;

    private String status;
    private DailyLogNote[] dailyLogNotes;
    private DailyLogValue[] dailyLogValues;
    private String cycleRule;

    /**
     * The annotations fix the JSON keys, so these two ids go out as idDriver and idVehicle
     * whatever the Java field names are.
     */
    @SerializedName("idDriver")
    private Long driverId;
    @SerializedName("idVehicle")
    private Long vehicleId;

    /**
     * Sent under timeZoneOffsetFromUtc; setLog fills it from the log, and its getter and setter
     * keep the m prefix in their names.
     */
    @SerializedName("timeZoneOffsetFromUtc")
    private String mTimezoneOffsetFromUtc;

    private DailyLogEntry[] dailyLogEntries;

    /**
     * Apart from the offset, this is the only getter for body content; the other fields can only
     * be written.
     */
    public DailyLogEntry[] getDailyLogEntries() {
        return dailyLogEntries;
    }

    /**
     * Can be called before or after setLog, because setLog never touches driverId.
     */
    public void setDriverId(Long driverId) {
        this.driverId = driverId;
    }

    public void setDailyLogNotes(DailyLogNote[] dailyLogNotes) {
        this.dailyLogNotes = dailyLogNotes;
    }

    public void setCycleRule(String cycleRule) {
        this.cycleRule = cycleRule;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setShippingDocs(String shippingDocs) {
        this.shippingDocs = shippingDocs;
    }

    public void setDailyLogEntries(DailyLogEntry[] dailyLogEntries) {
        this.dailyLogEntries = dailyLogEntries;
    }

    public void setCodriverLastName(String codriverLastName) {
        this.codriverLastName = codriverLastName;
    }

    public void setCodriverFirstName(String codriverFirstName) {
        this.codriverFirstName = codriverFirstName;
    }

    public void setToLocation(String toLocation) {
        this.toLocation = toLocation;
    }

    public void setAnnotation(String annotation) {
        this.annotation = annotation;
    }

    public void setCarrierName(String carrierName) {
        this.carrierName = carrierName;
    }

    public void setDailyLogValues(DailyLogValue[] dailyLogValues) {
        this.dailyLogValues = dailyLogValues;
    }

    public void setFromLocation(String fromLocation) {
        this.fromLocation = fromLocation;
    }

    public void setVehilceName(String vehilceName) {
        this.vehilceName = vehilceName;
    }

    public void setDay(String day) {
        this.day = day;
    }

    public void setMainOffice(String mainOffice) {
        this.mainOffice = mainOffice;
    }

    public void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    public void setEldAuthValue(String eldAuthValue) {
        this.eldAuthValue = eldAuthValue;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }

    public void setDistance(Double distance) {
        this.distance = distance;
    }

    public void setVehicleId(Long vehicleId) {
        this.vehicleId = vehicleId;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setTrailerName(String trailerName) {
        this.trailerName = trailerName;
    }

    /**
     * Overwrites every body field except driverId with the matching value from the log, so values
     * set earlier through setters are replaced, and any override has to be applied after this
     * call. A null log throws NullPointerException at the first getter.
     */
    public void setLog(DailyLog log) {
        dailyLogNotes = log.getDailyLogNotes();
        cycleRule = log.getCycleRule();
        // Status is always INCOMPLETE here, whatever state the source log is in.
        status = "INCOMPLETE";
        shippingDocs = log.getShippingDocs();
        codriverLastName = log.getCodriverLastName();
        codriverFirstName = log.getCodriverFirstName();
        toLocation = log.getToLocation();
        annotation = log.getAnnotation();
        carrierName = log.getCarrierName();
        fromLocation = log.getFromLocation();
        vehilceName = log.getVehicleName();
        day = log.getDay();
        mainOffice = log.getMainOffice();
        terminal = log.getTerminalLocation();
        eldAuthValue = log.getEldAuthValue();
        driverName = log.getDriverName();
        // Reads the log's mTimeZone field directly rather than through a getter; it is separate
        // from the UTC offset copied last.
        timeZone = log.mTimeZone;
        distance = log.getDistance();
        // vehicleId comes from the log, unlike driverId, which setLog leaves as it was.
        vehicleId = log.getVehicleId();
        notes = log.getNotes();
        trailerName = log.getTrailerName();
        dailyLogValues = log.getDailyLogValues();
        dailyLogEntries = log.getDailyLogEntries();
        mTimezoneOffsetFromUtc = log.getTimezoneOffsetFromUtc();
    }

    public String getmTimezoneOffsetFromUtc() {
        return mTimezoneOffsetFromUtc;
    }

    public void setmTimezoneOffsetFromUtc(String mTimezoneOffsetFromUtc) {
        this.mTimezoneOffsetFromUtc = mTimezoneOffsetFromUtc;
    }
}
